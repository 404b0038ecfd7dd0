/*
 * Extends the platform date picker with MM/DD/YYYY string conversion, an optional hidden year
 * column and an age calculation. getValue and setValue use the same slash-separated order, so a
 * value that is read can be written back. The hideYear flag is read only in onFinishInflate, which
 * runs only when the picker is inflated from a layout.
 */
package com.drarivio.registration.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

public class DatePicker extends android.widget.DatePicker {
    
    private boolean hideYear;
    
    public DatePicker(Context context) {
        super(context);
    }
    
    public DatePicker(Context c, AttributeSet a) {
        super(c,a);
    }

    public DatePicker(Context c1, AttributeSet a, int i) {
        super(c1, a, i);
    }
    
    public void setShouldHideYear(boolean b) {
        hideYear = b;
    }
    
    /**
     * Hides the third child of the picker's first child. Any exception, such as a layout without
     * that child, is ignored and the year stays visible.
     */
    public void hideYear() {
        try {
            ((ViewGroup)getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
        } catch (Exception e)
        {}
    }
    
    /**
     * Returns the date as a MM/DD/YYYY format
     */
    public String getValue() {
        clearFocus();
        // getMonth is 0-based, so month index 2 prints as 03; %4d pads the year with spaces, not
        // zeros.
        return String.format("%02d/%02d/%4d", getMonth() + 1, getDayOfMonth(), getYear());
    }
    
    public void setValue(String value) {
        if (value != null && !"".equals(value.trim())) {
            try {
                // Expects month/day/year and shifts the month down by one for updateDate, so 03
                // becomes index 2. Fewer than three parts or non-numeric parts throw; the
                // exception is logged and the date is left unchanged.
                String[] vals = value.split("/");
                updateDate(Integer.valueOf(vals[2]), Integer.valueOf(vals[0])-1, Integer.valueOf(vals[1]));
            } catch (Exception e) {
                Log.e(DatePicker.class.getSimpleName(),e . toString(), e);
            }
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        if (hideYear) {
            hideYear();
        }
        
    }
    
    /**
     * month is 0-based, as Calendar expects. The age is the difference in years, less one if
     * today's day of year comes before the birth's day of year; for example, a birth on day 200
     * seen on day 150 gives one less than the difference. Returns null if anything throws.
     */
    public static String getAge(int year, int month, int day){
        
        String age = null;
        
        try {
            Calendar dob = Calendar.getInstance();  
            Calendar today = Calendar.getInstance();  

            dob.set(year, month, day);  

            int age1 = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);  

            if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)){  
              age1--;  
            } 

            Integer ageInt = new Integer(age1);
            age = ageInt.toString();
        } catch (Exception e) {
            Log.e(DatePicker.class.getSimpleName(), e.toString(), e);
            age = null;
        }
        
        return age;
    }
}
