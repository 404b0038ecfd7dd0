/*
 * Keeps a boolean checked flag and feeds it into the view's drawable state. setChecked and toggle
 * change the flag and ask for a refresh, and onCreateDrawableState adds state_checked whenever the
 * flag is set.
 */
package com.drarivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout that keeps a checked state and shows it as state_checked, so list rows built on
 * it can use selectors for the checked row.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

	/**
	 * Holds the single state that the merge below adds to the drawable state.
	 */
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			// Only a real change rebuilds the drawable state, so a repeated setChecked(true) does
			// nothing.
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot: mergeDrawableStates writes state_checked into the array's free
		// space, so without the + 1 it would have no room.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
