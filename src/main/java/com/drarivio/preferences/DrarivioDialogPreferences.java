/*
 * An abstract dialog preference whose subclasses are configured from one registration field
 * through setField and can receive every field through setAllFields.
 */
package com.drarivio.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.drarivio.entity.RegistrationField;

public abstract class DrarivioDialogPreferences extends android.preference.DialogPreference 
{
	public DrarivioDialogPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void setField(RegistrationField f);
	public abstract void setAllFields(RegistrationField[] regFields);
}
