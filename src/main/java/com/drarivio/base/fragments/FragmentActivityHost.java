/*
 * Embeds a whole Activity inside a fragment. onCreateView starts the activity returned by
 * getActivityClass through the local activity manager under one fixed tag. It then returns that
 * activity's decor view as the fragment's view, or null when no window comes back.
 */
package com.drarivio.base.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

public abstract class FragmentActivityHost extends FragmentLocalActivityManager {

    private static final String ACTIVITY_TAG = "hosted";
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent i = new Intent(getActivity(), getActivityClass());
        Window window = getLocalActivityManager().startActivity(ACTIVITY_TAG, i);

        final View newDecorView = window != null ? window.getDecorView() : null;
        if (newDecorView != null) {
            ViewParent parent = newDecorView.getParent();
            if (parent != null) {
                ViewGroup parentGroup = (ViewGroup) parent;
                // A view can have only one parent, so the decor view is removed from its old
                // parent before the fragment's container adds it.
                parentGroup.removeView(newDecorView);
            }

            newDecorView.setVisibility(View.VISIBLE);
            // Focusable in touch mode, with children offered focus first, so input inside the
            // hosted activity still works.
            newDecorView.setFocusableInTouchMode(true);

            if (newDecorView instanceof ViewGroup) {
                ((ViewGroup) newDecorView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }

        }
		return newDecorView;
	}
	
	protected abstract Class<? extends Activity> getActivityClass();
}
