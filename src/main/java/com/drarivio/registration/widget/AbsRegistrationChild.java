/*
 * Base view for one registration form field. Each subclass wraps a RegistrationField and supplies
 * isValid, getValue and setValue, while this class handles the shared label and the field's id and
 * required flag. The layout must be inflated first so that onFinishInflate finds the label.
 * setFieldInfo then stores the field and fills that label from the field's name and summary.
 */
package com.drarivio.registration.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivio.base.R;
import com.drarivio.entity.RegistrationField;
import com.drarivio.registration.RegistrationFragment;

public abstract class AbsRegistrationChild extends LinearLayout {
    
    /**
     * Found by id in onFinishInflate. It is null when the layout has no reg_text_label view, and
     * then setLabel does nothing.
     */
    TextView mLabel;
    
    protected RegistrationField mFieldInfo;
    
    @Override
    protected void onFinishInflate() {
        // this loads the label if offered
        super.onFinishInflate();
        mLabel = (TextView)findViewById(R.id.reg_text_label);
    }

    public AbsRegistrationChild(Context context) {
        super(context);
    }

    public AbsRegistrationChild(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private void setLabel() {
        if (mLabel != null) {
            // Builds HTML: the field name, then the summary in small text on a second line when
            // one is set. For example, name Email and summary Used to log in give
            // Email<br/><small>Used to log in</small>, which Html.fromHtml renders.
            StringBuilder text = new StringBuilder(mFieldInfo.getFieldName());
            if (mFieldInfo.getFieldSummary() != null) {
                text.append("<br/><small>");
                text.append(mFieldInfo.getFieldSummary());
                text.append("</small>");
            }
            
            mLabel.setText(Html.fromHtml(text.toString()));
        }
    }
    
    /**
     * Reads and writes go straight to the RegistrationField, so setFieldInfo must come first.
     */
    public void setIsRequired(boolean required) {
        mFieldInfo.setRequired(required);
    }
    
    public boolean isRequired() {
        return mFieldInfo.isRequired();
    }
    
    public RegistrationField getFieldInfo() {
        return mFieldInfo;
    }
    
    public void setFieldInfo(RegistrationField fieldInfo) {
        mFieldInfo = fieldInfo;
        // The label is filled only here, so the view must already be inflated for mLabel to be
        // found when this runs.
        setLabel();
    }
    
    public void setAllFieldInfo(RegistrationField[] all) {
    }
    
    public void setRegistrationFragment(RegistrationFragment frag){
    }
    
    public abstract boolean isValid();
    
    public abstract String getValue();
    
    public abstract void setValue(String value);
    
    /**
     * Overrides the view id: returns the field's id, or -1 before any field is set.
     */
    public int getId(){
        return mFieldInfo == null ? -1 : mFieldInfo.getId();
    }
}
