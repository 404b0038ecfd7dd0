/*
 * Shows a dialog built from the add_credit_card layout and checks the number when OK is pressed.
 * The listener is taken from setListener, or after re-creation from the target fragment. The check
 * runs in a click listener attached to the shown dialog's button in onStart.
 */
package com.drarivio.rewardslibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.drarivio.base.fragments.DialogFragment;

/**
 * Asks for a credit card number. Only digits are accepted; anything else shows a toast and keeps
 * the dialog open. An accepted number goes to the listener.
 */
public class CreditCardDialogFragment extends DialogFragment {

	public interface CreditCardDialogListener {
		void onUserEnteredCreditCard(String cardNumber);
	}

	/**
	 * Null after re-creation; onClick then falls back to getTargetFragment.
	 */
	private CreditCardDialogListener mListener;
	private EditText mCreditCardText;

	public void setListener(CreditCardDialogListener listener) {
		mListener = listener;
		// The field does not survive re-creation, so a fragment listener is also kept as the
		// target fragment, which the fragment manager restores.
		if (listener instanceof Fragment) {
			// The request code 0 is never read in this class.
			setTargetFragment((Fragment) listener, 0);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The layout of the registration step, without its skip button and message.
		View v = getActivity().getLayoutInflater().inflate(R.layout.add_credit_card, null);
		v.findViewById(R.id.skip_button).setVisibility(View.GONE);
		v.findViewById(android.R.id.summary).setVisibility(View.GONE);
		mCreditCardText = (EditText) v.findViewById(R.id.credit_card_number);

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.btn_add_card);
		b.setView(v);
		// The OK listener is set in onStart, so that a rejected number does not close the dialog.
		b.setPositiveButton(R.string.button_ok, null);
		b.setNegativeButton(R.string.button_cancel, null);
		return b.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// Trimming lets surrounding spaces pass: " 1234 " becomes "1234", but "1234 5678"
				// still fails the check below.
				String creditCard = mCreditCardText.getText().toString().trim();
				// matches needs the whole string to match, and \d+ needs at least one ASCII digit,
				// so an empty field also shows the toast.
				if (creditCard.matches("\\d+")) {
					CreditCardDialogListener listener = mListener != null ? mListener
							: (CreditCardDialogListener) getTargetFragment();
					listener.onUserEnteredCreditCard(creditCard);
					// Dismissed after the listener runs, so the listener is called while the
					// fragment is still attached.
					dismiss();
				} else {
					Toast.makeText(getActivity(), "Credit cards may only contain digits", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
