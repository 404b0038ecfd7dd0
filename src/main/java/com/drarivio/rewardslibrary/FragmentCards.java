/*
 * Lists the user's credit cards and lets the user add or delete one through requests to
 * DrarivioBusinessService. Replies come back to onReceiveResult, keyed by action name. The list
 * loads in onCreate. A successful add or remove (result code 8) triggers a fresh load, and any
 * other code shows an error toast. mSelected ties the list selection to the options menu, which
 * offers delete only while a row is selected.
 */
package com.drarivio.rewardslibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.drarivio.base.fragments.ListableFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.CreditCard;
import com.drarivio.entity.CreditCards;
import com.drarivio.widget.CheckableLinearLayout;

public class FragmentCards extends ListableFragment implements CreditCardDialogFragment.CreditCardDialogListener {
    public static final int MENU_ADD = 11;
    public static final int MENU_REMOVE = 12;
    
    /**
     * Position of the selected row in the adapter list, or -1 when none is selected; reset to -1
     * after every successful load.
     */
    private int mSelected = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMetricText("Cards");
        setHasOptionsMenu(true);
        
        // Starts the first load at creation; the reply arrives through mReceiver.
        Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_CREDIT_CARDS", getActivity(), mReceiver);
        getActivity().startService(i);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.btn_add_card).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The delete item appears only while a row is selected; invalidateOptionsMenu calls
        // elsewhere rebuild this menu.
        if (mSelected != -1) {
            menu.add(Menu.NONE, MENU_REMOVE, 1, "DELETE").setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD) {
            addCreditCard();
        } else if (item.getItemId() == MENU_REMOVE && mSelected != -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.remove_credit_card_title);
            builder.setMessage(R.string.remove_credit_card_message);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CreditCard c = (CreditCard) getAdapter().getList().get(mSelected);
                    Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_REMOVE_CREDIT_CARD", getActivity(), mReceiver);
                    i.putExtra("com.drarivio.private.intent.EXTRA_CARD_NUMBER", c.token);
                    getActivity().startService(i);
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        }
        
        // The base result is returned whether or not an item was handled here.
        return super.onOptionsItemSelected(item);
    }
    
    private void addCreditCard() {
        CreditCardDialogFragment fragment = new CreditCardDialogFragment();
        fragment.setListener(this);
        fragment.show(getFragmentManager(), CreditCardDialogFragment.class.getName());
    }
    
    /**
     * Called by the credit card dialog with the entered number, which is sent as an add request.
     */
    @Override
    public void onUserEnteredCreditCard(String cardNumber) {
        Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_ADD_CREDIT_CARD", getActivity(), mReceiver);
        i.putExtra("com.drarivio.private.intent.EXTRA_CARD_NUMBER", cardNumber);
        getActivity().startService(i);
    }
    
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
        if (action != null) {
            if (action.equals("com.drarivio.private.intent.ACTION_GET_CREDIT_CARDS")) {
                // updateViews runs for every load result, not only successful ones.
                updateViews(resultCode);
                if (resultCode == DrarivioBusinessService.STATUS_DONE) {
                    Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                    if (p instanceof CreditCards) {
                        CreditCards c = (CreditCards) p;
                        getAdapter().setList(c.getCreditCards());
                        // A new list makes any old row index meaningless, so the selection is
                        // cleared and the menu is rebuilt without delete.
                        mSelected = -1;
                        getSherlockActivity().invalidateOptionsMenu();
                    }
                }
            } else if (action.equals("com.drarivio.private.intent.ACTION_ADD_CREDIT_CARD")) {
                // Only code 8 counts as success here; on success the list is reloaded so the
                // change shows.
                if (resultCode != 8) {
                    Toast.makeText(getActivity(), R.string.add_credit_card_error, Toast.LENGTH_LONG).show();
                } else {
                    Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_CREDIT_CARDS", getActivity(), mReceiver);
                    getActivity().startService(i);                    
                }
            } else if (action.equals("com.drarivio.private.intent.ACTION_REMOVE_CREDIT_CARD")) {
                if (resultCode != 8) {
                    Toast.makeText(getActivity(), R.string.remove_credit_card_error, Toast.LENGTH_LONG).show();
                } else {
                    Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_CREDIT_CARDS", getActivity(), mReceiver);
                    getActivity().startService(i);                    
                }
            }
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mSelected != -1 && mSelected != position) {
            // Unchecks the previous row if it is on screen. Child views are indexed from the first
            // visible row, so selected position 7 with first visible 5 is child 2. A scrolled-off
            // row gives null and is skipped.
            View old = l.getChildAt(mSelected - l.getFirstVisiblePosition());
            if (old != null) {
                ((CheckableLinearLayout)old).setChecked(false);
            }
        }
        // Marks the clicked row and rebuilds the menu so that delete appears.
        mSelected = position;
        ((CheckableLinearLayout)v).setChecked(true);
        getSherlockActivity().invalidateOptionsMenu();
    }
}
