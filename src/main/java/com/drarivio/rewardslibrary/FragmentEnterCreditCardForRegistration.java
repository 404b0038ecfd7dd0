/*
 * Registration step that asks for a card number. It hides or wires a skip button depending on
 * whether the application makes the card mandatory, and shows the application's message or a
 * default one. On Next it stores the trimmed digits-only number, or null when the field is blank
 * and optional, before passing on to the base class. Skip clears the field and clicks the Next
 * button given through setNextButton, so it goes through the same validation.
 */
package com.drarivio.rewardslibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.registration.AbsRegistrationFragment;

public class FragmentEnterCreditCardForRegistration extends AbsRegistrationFragment
    implements View.OnClickListener {

    EditText creditCardText;
    private Button mNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMetricText("Add Card");
        
        ApplicationSettingsActivity.setHasSeenAlerts(getActivity(), true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.add_credit_card, null);
        Button skip = (Button) v.findViewById(R.id.skip_button);
        if (((ApplicationRewards)getApplication()).isAddCardOnRegistrationMandatory()) {
            // A mandatory card leaves skip hidden with no listener, so this fragment then never
            // receives onClick.
            skip.setVisibility(View.GONE);
        } else {
            skip.setOnClickListener(this);
        }
        
        TextView mesg = (TextView) v.findViewById(android.R.id.summary);
        String text = ((ApplicationRewards)getApplication()).getAddCardOnRegistrationText();
        if (text != null) {
            mesg.setText(text);
        } else {
            mesg.setText(R.string.register_cc_message);
        }
        
        creditCardText = (EditText) v.findViewById(R.id.credit_card_number);
        getActivity().setTitle("Add Card");
        
        return v;
    }
    
    @Override
    public boolean handleNextButton() {
        String creditCard = creditCardText.getText().toString().trim();
        boolean retVal = false;
        
        // Blank input is accepted only when the card is optional. For example, "  " trims to empty
        // and stores null, while "12 34" fails the digits match, shows a toast and returns false
        // without calling the base handler.
        if (creditCard.length() == 0 && !((ApplicationRewards)getApplication()).isAddCardOnRegistrationMandatory()) {
            ((ApplicationRewards)getApplication()).setRegCardNumber(null);
            retVal = super.handleNextButton();
        } else if (creditCard.matches("\\d+")) {
            ((ApplicationRewards)getApplication()).setRegCardNumber(creditCard);
            retVal = super.handleNextButton();
        } else {
            Toast.makeText(getActivity(), "Credit cards may only contain digits", Toast.LENGTH_LONG).show();
        }
        
        return retVal;
    }
    
    @Override
    public void setNextButton(Button next) {
        super.setNextButton(next);
        mNext = next;
    }
    @Override
    public void onClick(View v) {
        creditCardText.setText("");
        // Needs setNextButton to have run first. The cleared field then takes the
        // blank-and-optional branch of handleNextButton.
        mNext.performClick();
    }

}
