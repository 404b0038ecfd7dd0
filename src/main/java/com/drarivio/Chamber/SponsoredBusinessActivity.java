/*
 * Hosts SponsoredListFragment in fragment_container and adds an always-visible Search action that
 * opens BusinessSearch. The launching intent's extras become the fragment's arguments.
 */
package com.drarivio.Chamber;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.chamber2go.R;

public class SponsoredBusinessActivity extends DrarivioBaseActivity {

    public static final int MENU_SEARCH = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.featured_layout);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a duplicate list.
        if (savedInstanceState == null) {
            SponsoredListFragment f = new SponsoredListFragment();
            // The fragment later writes its row layout into these same arguments.
            f.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // SHOW_AS_ACTION_ALWAYS keeps Search in the action bar rather than the overflow menu.
        menu.add(0, MENU_SEARCH, 0, "Search").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == MENU_SEARCH) {
            onSearchClicked();
            return true;
        } else {
            // Other items, including any the parent menu added, go to the base activity.
            return super.onOptionsItemSelected(item);
        }
    }

    public void onSearchClicked() {
        Intent i = new Intent(this, BusinessSearch.class);
        startActivity(i);
    }
}
