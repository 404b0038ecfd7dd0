/*
 * Chooses how one coupon is shown, reading the coupon from the intent before any fragment exists.
 */
package com.drarivio.base.activities;

import com.drarivio.base.fragments.CouponDetailsFragment;
import com.drarivio.base.fragments.DealsFragment;
import com.drarivio.base.fragments.ScratchDealFragment;
import com.drarivio.entity.Coupon;

/**
 * Shows the Coupon passed under DealsFragment.EXTRA_COUPON. It is scratched off when the
 * application's deals are scratchable and the coupon has scratch redemption turned on.
 */
public class ActivityDealDetails extends FragmentActivity {

	@Override
	protected Class<?> getDefaultFragmentClass() {
		Coupon coupon = getIntent().getParcelableExtra(DealsFragment.EXTRA_COUPON);
		// Both conditions must hold: in a scratchable app, a coupon with scratch redemption off
		// still gets the plain details fragment. This runs only when the intent names no fragment
		// class.
		if (ApplicationSettingsActivity.dealsScratchable(this) && coupon.isScratchRedemptionEnabled()) {
			return ScratchDealFragment.class;
		}
		return CouponDetailsFragment.class;
	}
}
