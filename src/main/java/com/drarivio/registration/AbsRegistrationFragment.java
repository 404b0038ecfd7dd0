/*
 * Gives each registration step defaults: the shared next button is ignored and the flow may always
 * advance.
 */
package com.drarivio.registration;

import android.widget.Button;

import com.drarivio.base.fragments.Fragment;

public abstract class AbsRegistrationFragment extends Fragment implements FragmentControls.RegistrationFragmentInterface {
	@Override
	public void setNextButton(Button n) {}

	@Override
	public boolean handleNextButton() { return true; }
}
