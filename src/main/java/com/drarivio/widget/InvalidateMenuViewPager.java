/*
 * A ViewPager that asks the attached activity to rebuild its options menu each time a scroll
 * report has zero pixel offset, which is when a page sits exactly in place. Nothing is rebuilt
 * until setActivity has been called.
 */
package com.drarivio.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.drarivio.base.activities.absacts.DrarivioBaseActivity;

public class InvalidateMenuViewPager extends ViewPager {

	private DrarivioBaseActivity mActivity;

	public InvalidateMenuViewPager(Context context) {
		super(context);
	}

	public InvalidateMenuViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setActivity(DrarivioBaseActivity activity) {
		mActivity = activity;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		
		
		// During a swipe the offset is nonzero, so the menu is not rebuilt on every frame of the
		// motion.
		if(offsetPixels == 0 && mActivity != null) {
			mActivity.invalidateOptionsMenu();
		}
		

	}

}
