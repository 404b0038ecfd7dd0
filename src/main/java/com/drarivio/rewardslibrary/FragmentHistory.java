/*
 * Shows the user's transaction history as a list with a summary header, a load-more footer and
 * All, Currency and Points filter buttons. Each onResume sends two service requests. Both replies
 * come back through onReceiveResult and are told apart by their action string: the summary fills
 * the header, and the transactions are stored. The stored transactions are then shown through
 * onClick, using whichever filter is checked. The footer asks for the next batch by sending the
 * stored transactions with the request. HistoryAdapter sets each row's icon and date from the
 * transaction's type and timestamp.
 */
package com.drarivio.rewardslibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.fragments.ListableFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Transaction;
import com.drarivio.entity.TransactionSummary;
import com.drarivio.entity.Transactions;
import com.drarivio.misc.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

/**
 * Transaction history list with a summary header, a "Load More" footer and All/Currency/Points
 * filter buttons. The filter buttons do nothing until a transactions result has arrived.
 */
public class FragmentHistory extends ListableFragment implements View.OnClickListener {

	private View header;
	private Transactions transactions;
	private Button footer, pointsFilter, allFilter, currencyFilter;
	private RadioGroup filterGroup;
	
	/*
	 * Here's some life cycle code.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set when the base class's
        // onCreate runs.
        mMetricText = "History";
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Both requests are sent on every resume, so the header and list are refreshed each time
		// the fragment comes back to the foreground.
		Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_TRANSACTION_SUMMARY", getActivity(), mReceiver);
		getActivity().startService(i);
		
		i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_TRANSACTIONS", getActivity(), mReceiver);
		// The batch size comes from the application as a String and is passed unchanged as the
		// count extra.
		String count = ((ApplicationRewards) getApplication()).getUserTransactionBatchCount();
		i.putExtra("com.drarivio.private.intent.EXTRA_COUNT", count);
		getActivity().startService(i);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The header and footer are inflated apart from the main layout and kept in fields until
		// onActivityCreated attaches them to the list.
		View v = inflater.inflate(R.layout.history_layout, null);
		
		header = inflater.inflate(R.layout.history_header, null);
		footer = (Button) inflater.inflate(R.layout.history_footer, null);
		footer.setOnClickListener(this);
		
		filterGroup = (RadioGroup)v.findViewById(R.id.filter_group);
		allFilter = (Button)v.findViewById(R.id.all_button);
		currencyFilter = (Button)v.findViewById(R.id.currency_button);
		pointsFilter = (Button)v.findViewById(R.id.points_button);
		
		// If OfferWise is not enabled, do not show the currency cell in the header or the toggle buttons
		if(!((ApplicationRewards)(getApplication())).isOfferwiseEnabled()) {
			header.findViewById(R.id.history_header_currency).setVisibility(View.GONE);
			header.findViewById(R.id.history_header_currency_divider).setVisibility(View.GONE);
			filterGroup.setVisibility(View.GONE);
			// With OfferWise off, the hidden group is forced to Points. The first transactions
			// result is then filtered to point transactions only.
			filterGroup.check(R.id.points_button);
		}
		
		
		allFilter.setOnClickListener(this);
		currencyFilter.setOnClickListener(this);
		pointsFilter.setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Header and footer are added before the adapter is set, which older ListView versions
		// require.
		getListView().addHeaderView(header);
		getListView().addFooterView(footer);
		
		setAdapter(new HistoryAdapter(getActivity(), R.layout.history_cell, getList(), mImageLoader));
		getListView().setDividerHeight(4);
	}

	/**
	 * Left empty, so this fragment does nothing for this hook.
	 */
	@Override
	protected void setEmptyToEmpty() {
	}
	
	
	/*
	 * Here's some business.
	 */
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		
		super.onReceiveResult(resultCode, resultData);
		// Results without an action string are ignored. Otherwise the action decides whether the
		// reply is the transaction list or the summary.
		String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
		if(action != null) {
			if(action.equals("com.drarivio.private.intent.ACTION_GET_TRANSACTIONS")) {
				// Runs for every result code of the transactions request. Only STATUS_DONE goes on
				// to change the list.
				updateViews(resultCode);
				
				switch(resultCode) {
					case DrarivioBusinessService.STATUS_DONE:
						Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
						if(p instanceof Transactions) {
							this.transactions = (Transactions)p;
							// Applies the checked filter to the new data by calling onClick with
							// the checked button. If no button is checked, the lookup finds no
							// matching view, no filter branch runs and the list stays as it was.
							onClick(filterGroup.findViewById(filterGroup.getCheckedRadioButtonId()));							
							// The footer stays clickable only while the server reports more
							// transactions, which re-enables it after a load-more click disabled
							// it.
							footer.setEnabled(transactions.hasMore());
							if(!transactions.hasMore()) {
								footer.setText("No More Transactions");
							} else {
								footer.setText("Load More...");
							}
						}
						break;
				}
			} else if(action.equals("com.drarivio.private.intent.ACTION_GET_TRANSACTION_SUMMARY")) {
				switch(resultCode) {
					case DrarivioBusinessService.STATUS_DONE:
						Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
						if(p instanceof TransactionSummary) {
							if(header != null) {
								TransactionSummary t = (TransactionSummary) p;
								TextView points = (TextView)header.findViewById(R.id.points_summary_label),
								currency = (TextView)header.findViewById(R.id.currency_summary_label);
								
								// Earned and spent points are shown on two lines, using the values
								// exactly as received.
								points.setText(String.format("%s pts\n%s pts", t.pointsEarned, t.pointsSpent));
								
								float c;
								try {
								  // currencySaved is read as cents, so "1250" shows as $12.50. A
								  // missing or unparsable value shows $0.00.
								  c = Float.parseFloat(t.currencySaved) / 100;
								} catch(Exception e) {
								   c = 0;
								}
								currency.setText(String.format("%s\n$%.2f", t.currencySpentCount, c));
							}
						}
						break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v == footer) {
			// Disabled so repeat taps can't send overlapping requests. The next transactions
			// result re-enables it or not, depending on hasMore.
			v.setEnabled(false);
			Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_TRANSACTIONS", getActivity(), mReceiver);
			String count = ((ApplicationRewards) getApplication()).getUserTransactionBatchCount();
			i.putExtra("com.drarivio.private.intent.EXTRA_COUNT", count);
			i.putExtra("com.drarivio.private.intent.EXTRA_CURRENT_TRANSACTIONS", transactions);
			getActivity().startService(i);
		} else if(transactions == null) {
			// The checked filter is applied when the first transactions result arrives.
		} else if(v == allFilter) {
			// The adapter and the fragment's own list are both updated so they stay in step. The
			// same holds in each filter branch.
			getAdapter().setList(transactions.getTransactions());
			setList(transactions.getTransactions());
		} else if(v == currencyFilter) {
			ArrayList<ListableTreeAdapter.Listable> l = new ArrayList<ListableTreeAdapter.Listable>();
			for(Transaction t: transactions.getTransactions()) {
				// Currency is the complement of Points: every type other than POINTS_EARNED and
				// POINTS_SPENT is kept, including CURRENCY_SAVED and any unknown type.
				if(!t.type.equals("POINTS_EARNED") && !t.type.equals("POINTS_SPENT")) {
					l.add(t);
				}
			}
			getAdapter().setList(l);
			setList(l);
		} else if(v == pointsFilter) {
			ArrayList<ListableTreeAdapter.Listable> l = new ArrayList<ListableTreeAdapter.Listable>();
			for(Transaction t: transactions.getTransactions()) {
				if(t.type.equals("POINTS_EARNED") || t.type.equals("POINTS_SPENT")) {
					l.add(t);
				}
			}
			getAdapter().setList(l);
			setList(l);
		}
	}
	
	/*
	 * Here's some UI.
	 */
	
	public static final class HistoryAdapter extends ListableTreeAdapter {
		
		public HistoryAdapter(Context context, int layout, ListableTreeAdapter.Listable[] list, ImageLoader loader) {
			super(context, layout, list, loader);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Transaction transaction = (Transaction)getItem(position);
			ImageView icon = (ImageView) view.findViewById(R.id.history_icon);
			TextView dateLabel = (TextView) view.findViewById(R.id.date_label);
			// The null-tolerant equals calls mean an unknown or missing type falls through to the
			// currency-spent icon.
			if("POINTS_EARNED".equals(transaction.type)) {
				icon.setImageResource(R.drawable.points_earned);
			} else if("POINTS_SPENT".equals(transaction.type)) {
				icon.setImageResource(R.drawable.points_spent);
			} else if("CURRENCY_SAVED".equals(transaction.type)) {
				icon.setImageResource(R.drawable.currency_saved);
			} else {
				icon.setImageResource(R.drawable.currency_spent);
			}
			
			// createDate is a decimal string of epoch milliseconds. It is formatted as month,
			// unpadded day, two-digit year, then 12-hour time with an AM/PM marker.
			Date d = new Date(Long.parseLong(transaction.createDate));
			CharSequence dateStr = DateFormat.format("MM/d/yy, h:mm aa", d);
			
			dateLabel.setText(dateStr);
			return view;
		}
		
		
	}
}
