/*
 * Hosts the registration wizard: a shared back and next button pair under a container that shows
 * one step fragment at a time. The application fills the ordered list of step classes on attach,
 * and the back stack depth serves as the current step's index. Next asks the current step whether
 * it may advance, then pushes the following step or, on the last one, starts registration. Back
 * pops a step or, on the first step, cancels or registers. The back stack listener keeps the
 * button labels in step with the depth.
 */
package com.drarivio.registration;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.fragments.Fragment;
import com.drarivio.misc.UserManager;

import java.util.ArrayList;

public class FragmentControls extends Fragment implements FragmentManager.OnBackStackChangedListener {
    
    /**
     * Contract for each step: it is handed the next button when shown, and handleNextButton
     * returns whether the flow may move on.
     */
    public interface RegistrationFragmentInterface {
        void setNextButton(Button next);
        boolean handleNextButton();
    }

    /**
     * Step classes in display order; an entry's index equals the back stack depth at which it is
     * shown.
     */
    private final ArrayList<Class<? extends RegistrationFragmentInterface>> mFragmentList = new ArrayList<Class<? extends RegistrationFragmentInterface>>();
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        // Called on every attach so step classes exist before onActivityCreated reads the first
        // one; with an empty list get(0) throws.
        getApplication().addRegistrationFragmentsToControls(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment f;
        // A fresh start shows the first step without a back stack entry, so depth stays 0. On
        // restore the manager has already rebuilt the current step, so only the labels are
        // refreshed.
        if (savedInstanceState == null) {
            f = instantiate(mFragmentList.get(0), Bundle.EMPTY);
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, f)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        } else {
            f = (Fragment) getFragmentManager().findFragmentById(R.id.fragment_container);
            onBackStackChanged();
        }
        getFragmentManager().addOnBackStackChangedListener(this);
        ((RegistrationFragmentInterface) f).setNextButton(mPositive);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.registration_controls, null);
        mPositive = (Button) v.findViewById(R.id.positiveButton);
        mNegative = (Button) v.findViewById(R.id.negativeButton);

        mPositive.setOnClickListener(onPositiveClick);
        mNegative.setOnClickListener(onNegativeClick);
        return v;
    }

    @Override
    public void onDestroy() {
        getFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Buttons are dropped with the view, which is why onBackStackChanged checks them for null.
        mPositive = null;
        mNegative = null;
    }
    
    public ArrayList<Class<? extends RegistrationFragmentInterface>> getFragmentList() {
        return mFragmentList;
    }

    @Override
    public void onBackStackChanged() {
        if(getFragmentManager().getBackStackEntryCount() == 0) {
            if(mNegative != null)
                mNegative.setText(R.string.button_cancel);
        } else if(mNegative != null)
            mNegative.setText(R.string.button_back);
        // With three steps, depth 0 shows Cancel and Next, depth 1 Back and Next, and depth 2 Back
        // and Submit. Submit replaces the label only while it reads Next.
        if(getFragmentManager().getBackStackEntryCount() == mFragmentList.size() - 1) {
            if(mPositive != null && mPositive.getText().equals(getString(R.string.button_next)))
                mPositive.setText(R.string.button_submit);
        } else if(mPositive != null)
            mPositive.setText(R.string.button_next);
    }

    View.OnClickListener onNegativeClick = new View.OnClickListener() {
        public void onClick(View v) {
            // On the first step back sets a cancelled result, then leaves the flow if registration
            // is required. If it is optional and no ID is needed, it clears the user and
            // registers.
            if(getFragmentManager().getBackStackEntryCount() == 0) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                if(ApplicationSettingsActivity.getRegIsRequired(getActivity())) {
                    // Only a dedicated RegistrationActivity is finished; in any other host the
                    // host manager's back stack is popped instead.
                    if(getActivity() instanceof RegistrationActivity)
                        getActivity().finish();
                    else
                        getFragmentManager().popBackStack();
                } else {
                    if (!ApplicationSettingsActivity.shouldUserProvideID(getActivity())) {
                        UserManager.getInstance().clearUser();
                        register((Button) v);
                    }
                }
            } else {
                getFragmentManager().popBackStack();
            }
        }    	
    };
    
    View.OnClickListener onPositiveClick = new View.OnClickListener() {
        public void onClick(View v) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE); 

            // Hides the keyboard from the focused view; with nothing focused there is no window
            // token, so this is skipped.
            View focussed = getActivity().getCurrentFocus();
            if (focussed != null) {
                inputManager.hideSoftInputFromWindow(focussed.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            
            RegistrationFragmentInterface f = (RegistrationFragmentInterface)
                    getFragmentManager().findFragmentById(R.id.fragment_container);
        	if(f.handleNextButton()) {
                // At the last step (depth size-1) registration starts. Otherwise the step at
                // depth+1 is created: with three steps, depth 0 loads entry 1, and pushing it
                // raises the depth to 1.
                if(getFragmentManager().getBackStackEntryCount() == mFragmentList.size()-1) {
                    register((Button) v);
                } else {
                    Fragment newFragment =instantiate(mFragmentList.get(getFragmentManager().getBackStackEntryCount()+1), Bundle.EMPTY); 
                    // Replace whatever is in the fragment_container view with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    getFragmentManager().beginTransaction()
                    			.replace(R.id.fragment_container, newFragment)
                    			.addToBackStack(null)
                    			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    			.commit(); 
                    ((RegistrationFragmentInterface) newFragment).setNextButton(mPositive);
                }
        	}
        }
    };

    
    private Button mPositive;
    private Button mNegative;
    private RegistrationReceiver mReceiver = new RegistrationReceiver(new Handler(), this);
    private boolean mRegistering = false;
    /**
     * Guarded by mRegistering so repeated taps start only one registration; the flag stays set
     * until setRegistering(false) is called.
     */
    private void register(Button b) {
        if(mRegistering)
            return;
        
        mRegistering = true;
        showProgress(true);
        getApplication().initUser();
        getApplication().registerUser(mReceiver);
        
    }
    
    public void setRegistering(boolean r) {
        mRegistering = r;
    }
    
    /**
     * Creates a step through its public no-argument constructor. A class that is not a Fragment
     * fails the cast and is rethrown as a ClassCastException naming it, while construction
     * failures become InstantiationException.
     */
    private Fragment instantiate(final Class<? extends RegistrationFragmentInterface> c, final Bundle b) {
        try {
            Fragment f = (Fragment) c.newInstance();
            if(!(f instanceof RegistrationFragmentInterface))
                throw new ClassCastException();
            if (b != null) {
                b.setClassLoader(f.getClass().getClassLoader());
                f.setArguments(b);
            }
            return f;
        } catch (java.lang.InstantiationException e) {
            throw new android.support.v4.app.Fragment.InstantiationException("Unable to instantiate fragment " + c.getName()
                    + ": make sure class name exists, is public, and has an"
                    + " empty constructor that is public", e);
        } catch (IllegalAccessException e) {
            throw new android.support.v4.app.Fragment.InstantiationException("Unable to instantiate fragment " + c.getName()
                    + ": make sure class name exists, is public, and has an"
                    + " empty constructor that is public", e);
        } catch (ClassCastException e) {
            throw new ClassCastException("Unable to instantiate fragment " + c.getName()
                    + ": make sure class name is extending AbsRegistrationFragment");
        }
    }
}
