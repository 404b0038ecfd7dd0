/*
 * Date-of-birth field that shows a text view and edits the date in a DatePicker placed inside an
 * AlertDialog. The picker is built in the constructor and reused for every dialog, which opens on
 * a click, on touch-down in the text view, or when either view gains focus. Closing with Ok or by
 * cancel writes the picker's date into the text view as a month-and-day title, while getValue and
 * isValid read the picker's MM/DD/YYYY value.
 */
package com.drarivio.registration.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import com.drarivio.base.R;
import com.drarivio.entity.RegistrationField;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DobWidget extends AbsRegistrationChild implements View.OnClickListener {

    protected EditText mTextview;

    protected DatePicker mPicker;

    private String mRegEx;

    /**
     * Installed on both this view and the text view in onFinishInflate; onFocusChanged checks for
     * it so that it does not open a second dialog.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                showDialog();
            }
        }
    };

    public DobWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOnClickListener(this);

        // Built in code rather than inflated, so DatePicker.onFinishInflate never runs and the
        // year column is not hidden.
        mPicker = new DatePicker(getContext());
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        mTextview = (EditText) findViewById(R.id.reg_dob);
        mTextview.setClickable(true);
        mTextview.setOnClickListener(this);
        mTextview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean value = false;

                // Opens the dialog on ACTION_DOWN and returns true to mark that event handled;
                // other actions return false.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    showDialog();

                    value = true;
                }
                return value;
            }
        });

        setOnFocusChangeListener(focusListener);
        mTextview.setOnFocusChangeListener(focusListener);
    }

    public void setRegEx(String regex)
    {
        mRegEx = regex;
    }

    @Override
    public void setFieldInfo(RegistrationField fieldInfo)
    {

        super.setFieldInfo(fieldInfo);
        // Stored raw; isValid compiles it on each call and needs it to be non-null.
        mRegEx = fieldInfo.getRegEx();

        mTextview.setHint(fieldInfo.getFieldName());
    }

    @Override
    public String getValue()
    {
        return mPicker == null ? "" : mPicker.getValue();
    }

    @Override
    public boolean isValid()
    {
        // Matches the picker's MM/DD/YYYY string against the whole pattern, ignoring case.
        Pattern p = Pattern.compile(mRegEx, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(mPicker.getValue());
        return m.matches();
    }

    @Override
    public void setValue(String value)
    {
        if (mPicker != null)
        {
            mPicker.setValue(value);
        }

        if (mTextview != null)
        {
            // The text view gets the title form; for example, a value with month 03 and day 07
            // shows that month's name followed by 07.
            mTextview.setText(parseTitle(value));
        }
    }

    public void onClick(View v)
    {
        showDialog();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        Log.d("TEST", String.format("focus changed gainFocus: %s direction:%s", gainFocus, direction));

        // Skipped while focusListener is this view's listener, as set in onFinishInflate, because
        // that listener already opens the dialog on focus.
        if (gainFocus && getOnFocusChangeListener() != focusListener)
        {
            showDialog();
        }
    }

    public void showDialog()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        // The same picker is reused and a view can have only one parent, so it is removed from the
        // previous dialog's container before setView.
        stripDateParent();
        b.setView(mPicker);
        b.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                mTextview.setText(parseTitle(mPicker.getValue()));
            }
        });
        // Cancel also copies the picker's date to the text view, so changes made in the dialog are
        // kept either way.
        b.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                mTextview.setText(parseTitle(mPicker.getValue()));

            }
        });
        b.show();
    }

    private void stripDateParent()
    {
        ViewParent oldParent = mPicker.getParent();

        if (oldParent != null)
        {
            ((ViewGroup) oldParent).removeView(mPicker);
        }
    }

    /**
     * Returns an empty string when the input does not split into exactly three parts; non-numeric
     * parts throw NumberFormatException. The month name comes from the MMMM pattern and the day
     * prints as two digits.
     */
    private String parseTitle(String value)
    {
        Calendar c = Calendar.getInstance();
        String s;

        String[] vals = value.split("/");

        if (vals.length != 3)
            return "";

        // The fields go into a Calendar that starts at the current time; only month and day appear
        // in the result.
        c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(vals[1]));
        c.set(Calendar.MONTH, Integer.valueOf(vals[0]) - 1);
        c.set(Calendar.YEAR, Integer.valueOf(vals[2]));

        s = DateFormat.format("MMMM dd", c).toString();

        return s;
    }
}
