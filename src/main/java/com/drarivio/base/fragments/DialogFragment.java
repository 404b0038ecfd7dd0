/*
 * Base for the app's dialogs on ActionBarSherlock, giving subclasses the application object cast
 * to DrarivioBaseApplication.
 */
package com.drarivio.base.fragments;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.drarivio.base.DrarivioBaseApplication;

/**
 * Base dialog fragment.
 */
public class DialogFragment extends SherlockDialogFragment {

	public final DrarivioBaseApplication getApplication() {
		// Null while detached, so callers must check.
		return getActivity() == null ? null : (DrarivioBaseApplication)getActivity().getApplication();
	}
}
