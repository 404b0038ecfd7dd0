/*
 * Extends the tree adapter rows with coupon-specific visibility. Every item must be a Coupon.
 * Because the tweaks run after super.getView returns, they are reapplied even when a recycled row
 * skipped rebinding.
 */
package com.drarivio.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.drarivio.base.R;
import com.drarivio.entity.Coupon;
import com.drarivio.misc.ImageLoader;

import java.util.ArrayList;

public class CouponAdapter extends ListableTreeAdapter{

	public CouponAdapter(Context context, int layout, Listable[] list, ImageLoader loader) {
		super(context, layout, list, loader);
		
	}

	public CouponAdapter(Context context, int layout, ArrayList<Listable> list, ImageLoader loader) {
		super(context, layout, list, loader);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		
		// INVISIBLE, rather than GONE, keeps the badge's space in the row when the coupon is not
		// new.
		view.findViewById(R.id.thenewdeal).setVisibility(((Coupon)getItem(position)).isNew() ? View.VISIBLE : View.INVISIBLE);
		// A nonzero image id hides the title; an id of 0 shows it.
		view.findViewById(R.id.list_item_title).setVisibility(((Coupon)getItem(position)).getImageId() != 0 ? View.GONE : View.VISIBLE);
		
		return view;
	}
	
}
