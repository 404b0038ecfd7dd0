/*
 * A ListView subclass that declares the PinnedHeaderAdapter contract, through which an adapter
 * reports a header state for a list position and configures a header view with a position and an
 * alpha.
 */
package com.drarivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose adapter can describe a header pinned to the top of the list.
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * Implemented by adapters that describe the pinned header.
	 */
	public interface PinnedHeaderAdapter {
		/**
		 * Returns the state of the pinned header for the given position.
		 */
		int getPinnedHeaderState(int position);

		/**
		 * Configures the pinned header view for the given position.
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
