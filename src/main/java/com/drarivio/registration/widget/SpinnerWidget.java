/*
 * Shows a field's choices in a Spinner and maps the selected position to a stored value. The
 * human-readable choices fill the adapter, while getValue and setValue use the computer choices at
 * the same index, so the two arrays are expected to line up. setFieldInfo fills the list, then
 * selects the value saved in the default shared preferences under the field's key.
 */
package com.drarivio.registration.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.drarivio.base.R;
import com.drarivio.entity.RegistrationField;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Widget for choosing one of the field's choices
 */
public class SpinnerWidget extends AbsRegistrationChild {
	private Spinner mSpinner;

	public SpinnerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mSpinner = (Spinner) findViewById(R.id.reg_spinner);
	}

	private void setValues(String[] values) {
		if (mSpinner != null) {
			// The adapter holds the human choices, so a position in it is also an index into
			// getComputerChoices.
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, values);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(adapter);
		}
	}

	@Override
	public void setFieldInfo(RegistrationField fieldInfo) {
		super.setFieldInfo(fieldInfo);
		setValues(fieldInfo.getHumanChoices());

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The stored computer value is looked up by setValue; a key with no saved value gives "",
		// which selects nothing unless a choice equals it.
		setValue(sharedPref.getString(mFieldInfo.getKey(), ""));
	}

	@Override
	public boolean isValid() {

		boolean valid = false;
		if (mFieldInfo.getRegEx() == null) {
			valid = true;
		} else {
			// The pattern is compiled on every call and must match the whole stored value,
			// ignoring case.
			Pattern p = Pattern.compile(mFieldInfo.getRegEx(), Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(getValue());
			valid = m.matches();
		}
		return valid;
	}

	@Override
	public String getValue() {
		String value;

		if (mSpinner == null) {

			value = "";
		} else {

			int selectedIndex = mSpinner.getSelectedItemPosition();
			if (selectedIndex == Spinner.INVALID_POSITION) {
				value = "";
			} else {
				// For example, with human choices {"Male","Female"} and computer choices
				// {"m","f"}, position 1 gives "f".
				value = getFieldInfo().getComputerChoices()[selectedIndex];
			}
		}
		return value;
	}

	@Override
	public void setValue(String value) {
		// find the index in the adapter for this value
		try {

			int i = 0;
			// If no computer choice equals the value, the search runs past the end and throws. The
			// exception is swallowed and the selection stays as it was.
			while (getFieldInfo().getComputerChoices()[i].equals(value) != true) {
				++i;
			}
			mSpinner.setSelection(i);

		} catch (Exception e) {

		}
	}
}
