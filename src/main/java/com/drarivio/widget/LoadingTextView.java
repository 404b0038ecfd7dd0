/*
 * Animates dots after the text set in layout: every 400 ms the view shows one, two, then three
 * periods, then the bare text again, and repeats. The width is fixed to the text plus three
 * periods so the layout stays still while dots change. The runnable reschedules itself and is
 * removed when the view detaches.
 */
package com.drarivio.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class LoadingTextView extends TextView {

	final int DELAY = 400;
	Handler mHandler;
	String mText;
	StringBuilder mBuilder;
	int mCount;
	int mStringSize;

	Runnable AnimatePeriod = new Runnable() {

		@Override
		public void run() {
			mCount++;
			mBuilder.append('.');
			// On the fourth tick the builder holds four periods, so it is reset to the bare text
			// before display.
			if (mCount == 4) {
				mCount = 0;
				mBuilder.delete(0, mBuilder.length());
				mBuilder.append(mText);
			}

			setText(mBuilder.toString());
			setWidth(mStringSize);

			mHandler.postDelayed(AnimatePeriod, DELAY);
		}
	};

	public LoadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// get original text...the periods get stuffed on the end.
		mText = (String) getText();
		mBuilder = new StringBuilder(mText);
		
		// animation stuff
		mCount = 0;
		mHandler = new Handler();

		// width fits the text plus the full ellipsis
		TextPaint p = this.getPaint();
		// Measured once from the initial text, so later text changes do not resize it.
		mStringSize = (int) p.measureText(mText + "...");
		
		setWidth(mStringSize);
		
		
		mHandler.post(AnimatePeriod);

	}


	@Override
	protected void onDetachedFromWindow() {
		// Without this the self-rescheduling runnable would keep running after the view leaves the
		// window.
		mHandler.removeCallbacks(AnimatePeriod);
		super.onDetachedFromWindow();

	}
}
