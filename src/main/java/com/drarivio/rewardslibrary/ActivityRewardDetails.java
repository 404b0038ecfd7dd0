/*
 * Shows a coupon that is either a points reward to unlock or a deal to scratch or redeem by card,
 * using ScratchDealFragment for the coupon and scratch view. FragmentRewardDetails takes the
 * user's point balance from the EXTRA_POINTS intent extra, and setViews decides which controls to
 * show from the coupon's flags. Unlocking sends a purchase-deal service request. onReceiveResult
 * then shows a success dialog, which finishes the activity, or a toast with the failure. After a
 * scratch completes, a one-second timer counts the redemption timeout down and finishes the
 * activity when it runs out.
 */
package com.drarivio.rewardslibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.DialogFragment;
import com.drarivio.base.fragments.ScratchDealFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Coupon;
import com.drarivio.entity.Status;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityRewardDetails extends DrarivioBaseActivity {
	public static final String EXTRA_POINTS = "EXTRA_POINTS";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and setContentView, keeping the order of the base
		// activity's setup.
		requestStatusIndicator();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
		
		if (savedInstanceState == null) {
			FragmentRewardDetails f = new FragmentRewardDetails();
			f.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f).commit();
		}
		
		showProgress(false);
	}
	
//--------------------------------------------------------
//    Dialogs
//--------------------------------------------------------
	public static final class DialogNotEnoughPoints extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			
			// Not cancelable, so the only way to close the dialog is the OK button.
			b.setCancelable(false);
			b.setTitle("Not enough points");
			b.setMessage(R.string.not_enough_points);
			b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			return b.create();
		}
	}
	
	public static final class DialogSuccess extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			
			b.setCancelable(false);
			b.setTitle(R.string.title_success);
			b.setMessage(R.string.purchased_reward);
			b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming the success closes the whole details screen, not just the dialog.
					getActivity().finish();
				}
			});
			return b.create();
		}
	}
	
//--------------------------------------------------------
//    Fragment
//--------------------------------------------------------
	public static final class FragmentRewardDetails extends ScratchDealFragment {
		/**
		 * The user's point balance from EXTRA_POINTS; it defaults to 0 when the extra is missing,
		 * so any reward costing more than 0 points then shows the not-enough-points dialog.
		 */
		int mPoints;
		TextView mCountdownView;
		TextView mCountdownViewHeader;
		TextView mCountdownViewFooter;
		TextView mExpiration;
		/**
		 * Seconds left before the screen closes after a scratch; it is only changed on the UI
		 * thread by CountdownTask.
		 */
		int mTimeLeft;
		
		public void onAttach(android.app.Activity activity) {
			super.onAttach(activity);
			mPoints = activity.getIntent().getIntExtra(EXTRA_POINTS, 0);
		};
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps mPoints and a running countdown across rotation.
			setRetainInstance(true);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = super.onCreateView(inflater, container, savedInstanceState);
			mCountdownView = (TextView) v.findViewById(R.id.scratch_timer);
			mCountdownViewHeader = (TextView) v.findViewById(R.id.scratch_timer_header);
			mCountdownViewFooter = (TextView) v.findViewById(R.id.scratch_timer_footer);
			mExpiration = (TextView) v.findViewById(R.id.expiration);
			// The countdown and expiration fields are looked up before setViews, which writes
			// mExpiration.
			setViews(v);
			return v;
		}
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
			
			if ("com.drarivio.private.intent.ACTION_PURCHASE_DEAL".equals(action)) {
				// The progress indicator shown by unlockReward is hidden for any purchase
				// response, whether it is a Coupon or a Status.
				showProgress(false);
				Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
				
				if (p instanceof Coupon) {
					DialogSuccess dialog = new DialogSuccess();
					dialog.show(getFragmentManager(), null);
				} else if (p instanceof Status) {
					// Status type 75 is reported as a missing affinity
					if (((Status) p).getStatusType() == Status.NO_AFFINITY) {
						Toast.makeText(getActivity(), R.string.no_affinity_found, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), ((Status) p).getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
		private void setViews(final View v) {
			TextView available = (TextView) v.findViewById(R.id.available);
			TextView cost = (TextView) v.findViewById(R.id.cost);
			
			// The expiry value is treated as milliseconds since the epoch, as the Date(long)
			// constructor requires.
			Date expDate = new Date(getCoupon().getExpiryDate());
			mExpiration.setText("Expires " + expDate.toLocaleString());
			available.setVisibility(View.GONE);
			
			if (getCoupon().requiresPurchase()) {
				cost.setText(getCoupon().getPoints() + getString(R.string._points));
				setMetricText("Reward Details");
			} else {
				v.findViewById(R.id.point_container).setVisibility(View.GONE);
				setMetricText("Deal Details");
			}
			
			// The purchase button appears only for coupons that need points and have a
			// numAvailable of 0 or less; every other coupon goes to the card-redemption or scratch
			// branch.
			if (getCoupon().getNumAvailable() <= 0 && getCoupon().requiresPurchase()) {
				View b = v.findViewById(R.id.purchase);
				b.setVisibility(View.VISIBLE);
				
				try {
					// The points are kept as a string and parsed here; a non-numeric value goes to
					// the catch block below, which disables the button.
					final int points = Integer.valueOf(getCoupon().getPoints());
					
					// The affordability check is made once, when the view is built: cost 150 with
					// a balance of 100 gives the not-enough dialog, and cost 100 with a balance of
					// 100 allows unlocking.
					if (points <= mPoints) {
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								// A free reward is unlocked at once; any other cost first asks for
								// confirmation with the number of points it will use.
								if (points == 0) {
									unlockReward();
								} else {
									new AlertDialog.Builder(getActivity())
										.setTitle("Unlock?")
										.setMessage("Unlocking this reward will use " + points + " points.")
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(
												"Unlock", 
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														unlockReward();
													}
												})
										.setNegativeButton(android.R.string.cancel, null)
										.show();
								}
							}
							
							private void unlockReward() {
								Intent i = DrarivioBusinessService.buildQueryIntent(
										"com.drarivio.private.intent.ACTION_PURCHASE_DEAL", 
										getActivity(), 
										mReceiver);
								i.putExtra("com.drarivio.private.intent.EXTRA_DEALID", String.valueOf(getCoupon().getId()));
								// Here v is the clicked button, so it is disabled to stop repeat
								// purchase requests while the service call runs.
								v.setEnabled(false);
								showProgress(true);
								getActivity().startService(i);
							}
						});
					} else {
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DialogNotEnoughPoints dialog = new DialogNotEnoughPoints();
								dialog.show(getFragmentManager(), null);
							}
						});
					}
				} catch (NumberFormatException e) {
					// The button stays visible but cannot be pressed when the cost cannot be
					// parsed.
					b.setEnabled(false);
				}
				
				v.findViewById(R.id.scratch_stuff_container).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.purchase).setVisibility(View.GONE);
				
				// Card redemption takes priority over scratching: the card steps are shown and the
				// scratch area is hidden.
				if (getCoupon().isCardRedemptionEnabled()) {
					v.findViewById(R.id.cc_redepmtion_steps).setVisibility(View.VISIBLE);
					v.findViewById(R.id.scratch_stuff_container).setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.scratch_stuff_container).setVisibility(View.VISIBLE);
					
					if (!getCoupon().isScratchRedemptionEnabled()) {
						// When scratching is disabled, the deal is shown as already redeemed but
						// without the redeemed message.
						getScratchDeal().setRedeemed(true);
						getScratchDeal().findViewById(R.id.redeemedMessage).setVisibility(View.GONE);
					}
				}
			}
		}
		
		@Override
		public void onScratchComplete(Coupon coupon, String offerCode) {
			super.onScratchComplete(coupon, offerCode);
			// For example, a timeout of 3 shows 3, then 2, 1 and 0 at one-second steps, and the
			// activity finishes on the fourth tick.
			mTimeLeft = ((ApplicationRewards) getApplication()).getDefaultRedemptionTimeout();
			mCountdownView.setText(Integer.toString(mTimeLeft));
			mCountdownViewHeader.setVisibility(View.VISIBLE);
			mCountdownView.setVisibility(View.VISIBLE);
			mCountdownViewFooter.setVisibility(View.VISIBLE);
			// The Timer fires on its own thread, first after one second and then every second, so
			// CountdownTask moves its UI work onto the main thread.
			new Timer().scheduleAtFixedRate(new CountdownTask(), 1000, 1000);
		}
		
		private class CountdownTask extends TimerTask {

			@Override
			public void run() {
				// Once the fragment is detached there is no activity to update or finish, so the
				// task stops itself.
				if (getActivity() == null) {
					cancel();
				} else { 
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mTimeLeft--;
							
							// The timer is cancelled before finishing, so no further ticks touch
							// the closed screen.
							if (mTimeLeft < 0) {
								CountdownTask.this.cancel();
								getActivity().finish();
							} else {
								mCountdownView.setText(Integer.toString(mTimeLeft));
							}
						}
					});
				}
			}
			
		}
	}
}
