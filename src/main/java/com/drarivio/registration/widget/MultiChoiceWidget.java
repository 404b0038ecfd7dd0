/*
 * Field that lets the user tick any number of the field's choices in a multi-choice AlertDialog
 * and shows the ticked labels as a comma-separated list. The dialog opens on click, touch-down or
 * focus. Ticks edit a copy of the selection, and Ok stores that copy in the RegistrationField
 * before the text is refreshed. getValue and setValue convert the boolean selection to and from a
 * preference string through Groups.
 */
package com.drarivio.registration.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drarivio.base.R;
import com.drarivio.entity.Groups;
import com.drarivio.entity.RegistrationField;

public class MultiChoiceWidget extends AbsRegistrationChild implements View.OnClickListener, 
    DialogInterface.OnMultiChoiceClickListener, View.OnTouchListener, View.OnFocusChangeListener {
    
    protected TextView mTextView;
    /**
     * Working copy for the open dialog; closing without Ok discards it and leaves the field's
     * selection unchanged.
     */
    private boolean[] mPendingChoices;

    public MultiChoiceWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTextView = (TextView)findViewById(R.id.reg_multichoice);
        mTextView.setClickable(true);
        mTextView.setOnClickListener(this);
        mTextView.setOnTouchListener(this);
        mTextView.setOnFocusChangeListener(this);
        
        // Focus on the container also opens the dialog.
        setOnFocusChangeListener(this);
    }

    @Override
    public void setFieldInfo(RegistrationField fieldInfo) {
        super.setFieldInfo(fieldInfo);
        mTextView.setHint(fieldInfo.getFieldName());
    }

    /**
     * Any selection is accepted, including none.
     */
    public boolean isValid() {
        return true;
    }

    public String getValue() {
        return Groups.getPrefString(mFieldInfo.getSelectedChoices());
    }

    public void setValue(String value) {
        // Skips the text refresh when called before inflation; mFieldInfo must already be set.
        mFieldInfo.setSelectedChoices(Groups.getArrayFromPrefString(value));
        
        if (mTextView != null) {
            setText();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus)
        {
            showDialog();
        }
        
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean value = false;
        
        // Returns true only for ACTION_DOWN, marking that event handled.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            showDialog();
            
            value = true;
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        showDialog();
    }
    
    public void showDialog()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        // A copy of the field's selected array is passed in and changed by the checkbox callback
        // below; Ok applies the copy to the field and refreshes the text.
        mPendingChoices = mFieldInfo.getSelectedChoices().clone();
        b.setMultiChoiceItems(mFieldInfo.getHumanChoices(), mPendingChoices, this);
        b.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                mFieldInfo.setSelectedChoices(mPendingChoices);
                setText();
            }
        });

        b.show();
    }
    
    private void setText() {
        String display = "";
        
        // Looks up human choices by selection index, so the two arrays must line up. For example,
        // labels A, B, C with selection [true, false, true] build "A, C, " before trimming.
        for (int i=0; i < mFieldInfo.getSelectedChoices().length; i++) {
            if (mFieldInfo.getSelectedChoices()[i]) {
               display += mFieldInfo.getHumanChoices()[i] + ", ";
            }
        }
        
        // trim off the ending comma
        if (display.length() >= 2) {
            // Leaves an empty string when nothing is selected.
            display = display.substring(0, display.length() - 2);
        }
        
        mTextView.setText(display);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the row index in the dialog, matching the index in the copied array.
        mPendingChoices[which] = isChecked;
    }
}
