/*
 * Shows a list of reward coupons, or of no-purchase deals when the EXTRA_NO_PURCHASE argument is
 * set, together with the user's point balance. onResume starts background service queries for
 * coupons, for the points balance and, when offerwise is enabled, for registered credit cards.
 * onReceiveResult routes each reply by its action key into the list, the points text or the cards
 * button. RewardsAdapter draws each coupon row, and its RewardsIndexer sorts a copy of the list
 * with RewardsComparator to split it into an available section and an exhausted section that drive
 * the row headers.
 */
package com.drarivio.rewardslibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.DialogFragment;
import com.drarivio.base.fragments.ListableFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Affinity;
import com.drarivio.entity.Coupon;
import com.drarivio.entity.Coupons;
import com.drarivio.entity.CreditCards;
import com.drarivio.entity.Status;
import com.drarivio.misc.ImageLoader;
import com.drarivio.providers.DrarivioDatabaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FragmentRewards extends ListableFragment {

	/**
	 * Argument key. When true, the fragment requests no-purchase deals, hides the points bar, uses
	 * deal wording for the empty text and builds the adapter without the empty placeholder row.
	 */
	public static final String EXTRA_NO_PURCHASE = "com.drarivio.private.intent.NO_PURCHASE";

	/**
	 * Formatted balance text cached so a recreated view can show it again. It stays null until an
	 * affinity reply is parsed while the view exists.
	 */
	private String mPoints = null;
	/**
	 * Numeric balance handed to the adapter and the details screen. It stays 0 until a successful
	 * affinity reply is parsed.
	 */
	private int mPointsInt = 0;
	/**
	 * Cleared in onResume for no-purchase mode. The adapter copies this value once, when it is
	 * built in onActivityCreated.
	 */
	private boolean mShowPoints = true;

	// Add comparator to Coupon.
	static {
		Coupon.setComparator(new RewardsComparator());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume sends up to three independent requests, and each reply reaches
		// onReceiveResult through mReceiver tagged with its action. Nothing here fixes the order
		// in which the replies arrive.
		Intent i = DrarivioBusinessService.buildQueryIntent(
				"com.drarivio.private.intent.GET_COUPONS", getActivity(), mReceiver);
		// The payload string selects the deal type, and no-purchase requests are also marked as
		// external deals.
		if (getArguments().getBoolean(EXTRA_NO_PURCHASE)) {
			i
					.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD",
							"dealType,noPurchase");
			i.putExtra("com.drarivio.private.intent.EXTRA_EXTERNAL_DEAL", true);
			mShowPoints = false;
            setMetricText("Deals");
		} else {
			i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", "dealType,purchase");
            setMetricText("Rewards");
		}
		i.putExtra("com.drarivio.private.intent.EXTRA_SHOULD_GET_SHARE_DEAL", false);
		getActivity().startService(i);
		i = DrarivioBusinessService.buildQueryIntent(
				"com.drarivio.private.intent.AFFINITY", getActivity(), mReceiver);
		getActivity().startService(i);

		// Cards are requested only in offerwise mode, which is the only mode in which onCreateView
		// shows the cards button.
		if (((ApplicationRewards) getApplication()).isOfferwiseEnabled()) {
			i = DrarivioBusinessService.buildQueryIntent(
					"com.drarivio.private.intent.ACTION_GET_CREDIT_CARDS", getActivity(), mReceiver);
			getActivity().startService(i);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the fragment framework attaches the returned view.
		View v = inflater.inflate(R.layout.rewards_layout, null);
		final View refresh = v.findViewById(R.id.pts_refresh);
		final TextView points = (TextView) v.findViewById(R.id.pts_total);
		Button cards = (Button) v.findViewById(R.id.cards_registered);

		final View overlay = v.findViewById(R.id.rewards_overlay_tutorial);
		View pointsBar = v.findViewById(R.id.points_bar);

		if (getArguments().getBoolean(EXTRA_NO_PURCHASE)) {
			TextView emptyView = (TextView) v.findViewById(R.id.empty);
			emptyView.setText(Html
					.fromHtml("<b>No Deals</b><br />Please check back soon for new deals!"));
		}

		if (getArguments().getBoolean(EXTRA_NO_PURCHASE)) {
			pointsBar.setVisibility(View.GONE);
		}

		// When merchant-level points are enabled, the total keeps whatever visibility the layout
		// gives it.
		if (!((ApplicationRewards)getApplication()).isMerchantLevelPointsEnabled()) {
			points.setVisibility(View.VISIBLE);
    	}
		
		// isFirstTime clears its flag on the first call, so the tutorial overlay appears only the
		// first time any view is created. A touch anywhere on the overlay hides it and consumes
		// the event.
		if (isFirstTime(getActivity())) {
			overlay.setVisibility(View.VISIBLE);
			if (((ApplicationRewards) getApplication()).isOfferwiseEnabled()) {
				overlay.findViewById(R.id.rewards_overlay_tutorial_cards)
						.setVisibility(View.VISIBLE);
			}
			overlay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					overlay.setVisibility(View.GONE);
					return true;
				}
			});
		}

		// Restores the balance from an earlier affinity reply when the view is recreated.
		if (mPoints != null)
			points.setText(mPoints);
		points.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PointsDialog f = new PointsDialog();
				f.show(getFragmentManager(), null);
			}
		});
		// Refresh re-runs only the affinity query. The placeholder text stays until a reply
		// arrives while a view exists.
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				points.setText(R.string.message_updating);
				Intent i = DrarivioBusinessService.buildQueryIntent(
						"com.drarivio.private.intent.AFFINITY", getActivity(), mReceiver);
				getActivity().startService(i);
			}
		});

		if (((ApplicationRewards) getApplication()).isOfferwiseEnabled()) {
			// Starts at zero and is replaced by the real count when the credit-card reply arrives.
			cards.setText(getString(R.string.btn_register_card, 0));
			cards.setVisibility(View.VISIBLE);
			cards.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), FragmentActivity.class);
					i.putExtra("EXTRA_FRAGMENT_CLASS",
							FragmentCards.class);
					startActivity(i);
				}
			});
			points.setGravity(Gravity.CENTER);
		} else {
			points.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
		return v;
	}

	/**
	 * Reads and clears a flag in its own preferences file, so it returns true only on the first
	 * call for the install. commit writes synchronously, so a second call made right after returns
	 * false.
	 */
	public boolean isFirstTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"FirstTime", Context.MODE_PRIVATE);
		boolean firstTime = preferences.getBoolean("FirstTime", true);
		if (firstTime) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("FirstTime", false);
			editor.commit();
		}
		return firstTime;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Coupon c = (Coupon) getAdapter().getListable(position);
		DrarivioDatabaseAdapter adb = DrarivioDatabaseAdapter
				.getInstance(getApplication());
		// Clears the coupon's new flag in the database before its details screen opens.
		adb.open();
		adb.setDealsNew(c.getId(), false);
		adb.close();

		Intent i = new Intent(getActivity(), ActivityRewardDetails.class);
		i.putExtra("com.drarivio.private.intent.EXTRA_COUPON", c);
		// Sends the current balance, which is still 0 if no affinity reply has been parsed yet.
		i.putExtra("EXTRA_POINTS", mPointsInt);
		i.putExtra(DrarivioBaseActivity.EXTRA_USE_ADS, false);
		startActivity(i);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The placeholder row for an empty list is enabled only in purchase mode, through
        // showMyRewardsEmpty.
        setAdapter(new RewardsAdapter(getActivity(), R.layout.reward_cell,
                getList(),
                mImageLoader,
                mPointsInt,
                !getArguments().getBoolean(EXTRA_NO_PURCHASE), mShowPoints));
		getListView().setDividerHeight(0);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		// The action key says which of the requests started in onResume this reply answers.
		String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
		if (action != null) {
			// A coupon reply is dropped entirely while the fragment is not visible.
			if (action.equals("com.drarivio.private.intent.GET_COUPONS") && isVisible()) {
				updateViews(resultCode);
				switch (resultCode) {
				case DrarivioBusinessService.STATUS_DONE: {
					Parcelable p = resultData
							.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
					if (p instanceof Coupons) {
						Coupons c = (Coupons) p;
						ArrayList<Coupon> list = new ArrayList<Coupon>();
						if (c.getCoupons() != null) {
						    ApplicationRewards app = (ApplicationRewards)getApplication();
						    // In purchase mode with my-rewards-only or merchant-level points,
						    // coupons with nothing left are dropped. For example, availabilities
						    // 2, 0 and 1 keep two coupons.
						    if ((app.isMyRewardsOnly()
						    		|| app.isMerchantLevelPointsEnabled())
						    		&& !getArguments().getBoolean(EXTRA_NO_PURCHASE)) {
								for (Coupon coupon : c.getCoupons()) {
									if (coupon.getNumAvailable() > 0) {
										list.add(coupon);
									}
								}
						    } else {
						    	Collections.addAll(list, c.getCoupons());
						    }
						}
						// The adapter and the fragment each receive the same new list.
						getAdapter().setList(list);
						setList(list);
					} else if (p instanceof Status) {
						Status s = (Status) p;
						Toast.makeText(getActivity(), s.getMessage(),
								Toast.LENGTH_SHORT).show();
						// After an error status, cached coupons are loaded unless the fragment
						// arguments carry the external-deal flag.
						if (!getArguments().getBoolean("com.drarivio.private.intent.EXTRA_EXTERNAL_DEAL"))
							loadDealsFromDB();
					}
					break;
				}
				}
			} else if (action.equals("com.drarivio.private.intent.AFFINITY")) {
				switch (resultCode) {
				case DrarivioBusinessService.STATUS_DONE:
					Parcelable p = resultData
							.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
					if (p instanceof Affinity && isVisible()) {
						String points = "0";
						// A status type of 0 is taken as success, and the balance is read from the
						// first points entry. Any exception leaves the text at "0". A total of
						// 1500 produces "1500" followed by the localized points word.
						if (((Affinity) p).getStatus().getStatusType() == 0) {
							try {
								mPointsInt = ((Affinity) p).getPoints()[0]
										.getTotal();
								points = String.valueOf(mPointsInt);
								if (getAdapter() != null) {
									((RewardsAdapter) getAdapter())
											.setCurPoints(mPointsInt);
									// The adapter redraws so each row's unlock colouring is
									// recomputed against the new balance.
									getAdapter().notifyDataSetChanged();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// The text is cached and shown only while a view exists. Otherwise mPoints
						// keeps its earlier value.
						if (getView() != null) {
							TextView pointView = (TextView) getView()
									.findViewById(R.id.pts_total);
							mPoints = points + " " + getString(R.string._points);
							pointView.setText(mPoints);
						}
					}
					break;
				}
			} else if (action.equals("com.drarivio.private.intent.ACTION_GET_CREDIT_CARDS")) {
				if (resultCode == DrarivioBusinessService.STATUS_DONE) {
					Parcelable p = resultData
							.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
					if (p instanceof CreditCards && getView() != null) {							
						CreditCards c = (CreditCards) p;			
						Button cards = (Button)getView().findViewById(R.id.cards_registered);
						// The button label shows the number of registered cards from the reply.
						cards.setText(getString(R.string.btn_register_card, c
								.getCreditCards().length));
					}
				}
			}
		}
	}

	/**
	 * Fallback after an error status. It does nothing in no-purchase mode and otherwise applies
	 * the same availability filter as the network path. The adapter can still be null if this runs
	 * before onActivityCreated.
	 */
	private void loadDealsFromDB() {
		if (!getArguments().getBoolean(EXTRA_NO_PURCHASE)) {
			DrarivioDatabaseAdapter db = DrarivioDatabaseAdapter
					.getInstance(getApplication()).open();
			Coupon[] c = db.getUniqueCoupons();
			db.close();
			ArrayList<Coupon> list = new ArrayList<Coupon>();
			if (c != null) {
				ApplicationRewards app = (ApplicationRewards) getApplication();
				if (app.isMyRewardsOnly() || app.isMerchantLevelPointsEnabled()) {
					for (Coupon coupon : c) {
						if (coupon.getNumAvailable() > 0) {
							list.add(coupon);
						}
					}
				} else {
					Collections.addAll(list, c);
				}
			}
			setList(list);
			if (getAdapter() != null)
				getAdapter().setList(list);
		}
	}

	/**
	 * Fixed explanation dialog whose OK button has no listener, so it only dismisses.
	 */
	public static final class PointsDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.titile_points);
			b.setMessage(R.string.message_explain_points);
			b.setPositiveButton(R.string.button_ok, null);
			return b.create();
		}

	}

	/**
	 * Draws coupon rows with a colour-coded point label and a card-redemption icon. It delegates
	 * section lookups to a RewardsIndexer that is rebuilt on every setList.
	 */
	public static final class RewardsAdapter extends ListableTreeAdapter {

		/**
		 * Compared with each coupon's point cost to decide between the green and red labels.
		 */
		int mCurPoints = 0;
		RewardsIndexer mIndexer;
		/**
		 * Kept so that each indexer rebuilt by setList reuses custom headers instead of the
		 * default two titles.
		 */
		private String mHeaders[];
		private boolean mShowMyRewardsEmpty;
		private boolean mShowPoints;

		public RewardsAdapter(Context context, int layout,
				Listable[] list, ImageLoader loader, int points, boolean showMyRewardsEmpty, boolean showPoints) {
			super(context, layout, list, loader);
			mCurPoints = points;
			mShowMyRewardsEmpty = showMyRewardsEmpty;
			mShowPoints = showPoints;
		}
		
		public RewardsAdapter(Context context, int layout,
				Listable[] list, ImageLoader loader, int points, boolean showMyRewardsEmpty) {
			this(context, layout,list, loader, points, showMyRewardsEmpty, true);
		}

		/**
		 * mIndexer must already exist, so setList has to be called before this.
		 */
		public void setSectionHeaders(String headers[]) {
			mIndexer.setSectionHeaders(headers);
			mHeaders = headers;
		}

		@Override
		public void setList(Listable[] list) {
			super.setList(list);
			// Every new list replaces the indexer, so section positions always follow the latest
			// list.
			mIndexer = new RewardsIndexer(list, getContext(), mShowMyRewardsEmpty);
			if(mHeaders != null)
				mIndexer.setSectionHeaders(mHeaders);

		}

		@Override
		public void setList(List<? extends Listable> list) {
			super.setList(list);
			if (list != null) {
				Listable[] l = new Listable[list.size()];
				list.toArray(l);
				mIndexer = new RewardsIndexer(l, getContext(), mShowMyRewardsEmpty);

			} else {
				// A null list gives an empty indexer. In purchase mode that indexer turns on the
				// placeholder row.
				mIndexer = new RewardsIndexer(null, getContext(), mShowMyRewardsEmpty);
			}
			if(mHeaders != null)
				mIndexer.setSectionHeaders(mHeaders);
		}

		public void setCurPoints(int points) {
			mCurPoints = points;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The first row is the "no rewards" placeholder when the list is empty
			if (mIndexer.noMyRewards) {
				// With the placeholder present, adapter position 0 is the empty cell and later
				// positions shift down one before reaching the list. For example, position 3 shows
				// item 2.
				if (position == 0) {
					return getEmptyView(parent);
				}
				--position;	
			}

			View view = super.getView(position, convertView, parent);
			Coupon coupon = (Coupon) getItem(position);
			// The new-deal badge is always hidden.
			int vis = View.INVISIBLE;
			view.findViewById(R.id.thenewdeal).setVisibility(vis);

			TextView summary = (TextView) view
					.findViewById(R.id.list_item_summary);
			TextView points = (TextView) view.findViewById(R.id.pts);
			summary.setText(coupon.getDescription());

				summary.setVisibility(View.VISIBLE);

			// A cost at or below the balance turns green. It reads "UNLOCKED" if copies remain, or
			// "FREE" if the cost is 0 and none remain. With a balance of 500, cost "300" and one
			// copy available shows "UNLOCKED", while cost "800" stays "800 pts" in red. A
			// non-numeric cost is red.
			points.setText(coupon.getPoints() + " pts");
			try {
				int cPoints = Integer.valueOf(coupon.getPoints());
				if (cPoints <= mCurPoints) {
					points.setTextColor(0xff00592A);
					if (coupon.getNumAvailable() > 0)
						points.setText("UNLOCKED");
					else if (cPoints == 0)
						points.setText("FREE");
				} else {
					points.setTextColor(0xffFF0000);
				}
			} catch (NumberFormatException e) {
				points.setTextColor(0xffFF0000);
			}
			points.setVisibility(mShowPoints?View.VISIBLE:View.GONE);
			if (coupon.isCardRedemptionEnabled()) {
				vis = View.VISIBLE;
			} else {
				vis = View.INVISIBLE;
			}
			view.findViewById(R.id.rewards_list_credit_card_icon)
					.setVisibility(vis);
			// The placeholder shift is added back, because the indexer counts the placeholder row
			// in its own positions.
			bindSectionHeader(view, mIndexer.noMyRewards?position+1:position);
			return view;
		}

		private View getEmptyView(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.reward_empty_cell, parent, false);
			// The placeholder is bound as position 0, which is the start of section 0.
			bindSectionHeader(v, 0);
			return v;
		}

		/**
		 * Applies only when points are shown. The first row of a section gets its header, and the
		 * row just before the next section starts loses its divider. If the very first row already
		 * starts section 1, meaning no coupon is available and there is no placeholder, both
		 * section titles go into the none-available view instead. For example, availabilities 3,
		 * 1, 0, 0 put the section 1 header on row 2 and hide row 1's divider.
		 */
		private void bindSectionHeader(View itemView, int position) {
			if(mShowPoints) {
				TextView headerView = (TextView)itemView.findViewById(R.id.header_text);
				View noneAvailableView = itemView.findViewById(R.id.none_available_id);
				headerView.setVisibility(View.GONE);
				noneAvailableView.setVisibility(View.GONE);
				View dividerView = itemView.findViewById(R.id.list_divider);
				int section = getSectionForPosition(position);
				if(getPositionForSection(section) == position) {
					if(position == 0 && section == 1 && !mIndexer.noMyRewards) {
						((TextView)noneAvailableView.findViewById(android.R.id.text1)).setText((String) mIndexer.getSections()[0]);
						((TextView)noneAvailableView.findViewById(android.R.id.text2)).setText((String) mIndexer.getSections()[1]);
						noneAvailableView.setVisibility(View.VISIBLE);
					} else {
						final String title = (String) mIndexer.getSections()[section];
						headerView.setText(title);
						headerView.setVisibility(View.VISIBLE);
					}
				}
				if (getPositionForSection(section+1) - 1 == position) {
					dividerView.setVisibility(View.GONE);
				} else { 
					dividerView.setVisibility(View.VISIBLE);
				}				
			}
		}
		
		@Override
		public int getSectionForPosition(int position) {
			// Returns -1 before the first setList has created an indexer.
			return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
		}


		@Override
		public int getPositionForSection(int section) {
			return mIndexer == null ? -1 : mIndexer.getPositionForSection(section);
		}
		
		
		@Override
		public Object[] getSections() {
			return mIndexer == null ? new String[] {""} : mIndexer.getSections();
		}

		/**
		 * Two-section index over a copy sorted by RewardsComparator. Section 0 holds coupons with
		 * copies left and section 1 holds exhausted ones, which works because the comparator
		 * places every available coupon first.
		 */
		public static final class RewardsIndexer implements SectionIndexer {

			private String[] sections;
			private final Coupon[] coupons;
			public boolean noMyRewards;

			public RewardsIndexer(Listable[] coupons, Context context, boolean showMyRewardsEmpty) {
				if (coupons == null)
					coupons = new Listable[0];
				sections = new String[] { context.getString(R.string.my_rewards),
						context.getString(R.string.available_rewards) };
				this.coupons = new Coupon[coupons.length];
				for (int i = 0; i < coupons.length; i++) {
					this.coupons[i] = (Coupon) coupons[i];
				}
				Arrays.sort(this.coupons, new RewardsComparator());
				// The placeholder is used only when requested and the list is completely empty.
				noMyRewards = showMyRewardsEmpty && coupons.length == 0;
			}
			
			public void setSectionHeaders(String headers[]) {
				sections = headers;
			}

			/**
			 * Section 0 always starts at 0. Any other section starts at the first coupon with zero
			 * availability, shifted by the placeholder, or -1 when there is none.
			 */
			@Override
			public int getPositionForSection(int section) {
				if (section == 0) {
					return 0;
				} else {
					for (int i = 0; i < coupons.length; i++) {
						if (coupons[i].getNumAvailable() == 0) {
							return noMyRewards ? i+1 : i;
						}
					}
				}
				return -1;
			}

			@Override
			public int getSectionForPosition(int position) {
				if(noMyRewards) {
					if (position == 0) {
						return 0;
					}
					--position;
				}
				// Positions past the end of the list fall into section 0.
				return coupons.length > position && coupons[position].getNumAvailable() <= 0 ? 1 : 0;
			}

			@Override
			public Object[] getSections() {
				return sections;
			}
		}
	}

	/**
	 * Available coupons come first, sorted by title ignoring case. Exhausted coupons follow in
	 * ascending numeric point cost, with non-numeric costs counted as 0 and ties broken by title.
	 * For example, exhausted costs "50" and "abc" compare as 50 and 0, so "abc" sorts first.
	 */
	public static final class RewardsComparator extends Coupon.StandardCompare {

		@Override
		public int compare(Coupon lhs, Coupon rhs) {
			int compare = 0;
			if (lhs.getNumAvailable() > 0 && rhs.getNumAvailable() > 0) {
				compare = String.CASE_INSENSITIVE_ORDER.compare(lhs.getTitle(),
						rhs.getTitle());
			} else if (lhs.getNumAvailable() > 0) {
				compare = -1;
			} else if (rhs.getNumAvailable() > 0) {
				compare = 1;
			} else {
				int lhsPoints = 0, rhsPoints = 0;
				try {
					lhsPoints = Integer.valueOf(lhs.getPoints());
				} catch (NumberFormatException e) {
				}
				try {
					rhsPoints = Integer.valueOf(rhs.getPoints());
				} catch (NumberFormatException e) {
				}
				if (lhsPoints != rhsPoints) {
					compare = lhsPoints - rhsPoints;
				} else {
					compare = String.CASE_INSENSITIVE_ORDER.compare(
							lhs.getTitle(), rhs.getTitle());
				}
			}
			return compare;
		}

	}
}
