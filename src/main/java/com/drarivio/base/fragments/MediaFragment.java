/*
 * Shows a list of media items fetched by a query intent that MediaIntentService handles, with
 * results coming back through mReceiver to onReceiveResult. onActivityCreated wraps the current
 * list in a ListableTreeAdapter and calls onRefreshClick when nothing is loaded yet.
 * onRefreshClick sends a "getMediaList" request, adding a category payload when one was given.
 * onReceiveResult puts the returned MediaList children into both the fragment and the adapter. A
 * tap records a "View" metric, then opens the item's path in a YouTube activity if one resolves,
 * otherwise in DrarivioWebActivity.
 */
package com.drarivio.base.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.DrarivioWebActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.media.MediaIntentService;
import com.drarivio.media.MediaList;
import com.drarivio.media.DrarivioMedia;
import com.drarivio.util.IntentSupport;

/**
 * Lists media items, optionally limited to one category, fetched through MediaIntentService.
 * Tapping an item opens it in a YouTube app when one can handle it, otherwise in
 * DrarivioWebActivity.
 */
public class MediaFragment extends ListableFragment {

    
    /** A category to display on-create*/
    public static final String EXTRA_CATEGORY 	= 	"com.drarivio.private.intent.EXTRA_CATEGORY";
    
    /**
     * Category read from the arguments in onCreate; null means no filter, so onRefreshClick sends
     * no payload.
     */
    private String mCategory;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments Bundle, since getString is called on
        // getArguments() directly.
        mCategory = getArguments().getString(EXTRA_CATEGORY);
        setEmptyMessage("No media found. Please check back soon for new media!");
    }
    
    @Override 
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;	
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListableTreeAdapter adapter = new ListableTreeAdapter(getActivity(), R.layout.list_tree_cell, getList(), mImageLoader); 
        setAdapter(adapter);
        getListView().setAdapter(adapter);
        // Fetch only when mList is null or has no children; otherwise the list already held is
        // shown without a new query.
        if (mList==null || mList.getChildCount()==0) {
            onRefreshClick();
        }
    }


    @Override
    public void onListItemClick(android.widget.ListView listView, View view, int position, long id) {
        // ListView positions count header rows, but adapter indexes do not; with one header, a tap
        // at position 3 maps to item 2.
        position = position - getListView().getHeaderViewsCount();
        DrarivioMedia media = (DrarivioMedia) getAdapter().getItem(position);
        
        DrarivioMetric.Builder builder = new DrarivioMetric.Builder();
        builder.action("View").eventType("Media").text(String.valueOf(media.getId()));
        // The metric payload is stored before navigation, so it is recorded whichever activity
        // opens the item.
        ApplicationSettingsActivity.setMetricsPayload(getActivity(), builder.build().toPayloadString());
        
        String url = media.getPath();
        Intent youtubeIntent = IntentSupport.newYouTubeIntent(url);
        // Falls back to the web activity when newYouTubeIntent returns null or no installed
        // activity can handle the intent.
        if (youtubeIntent != null && IntentSupport.isIntentAvailable(getActivity(), youtubeIntent)) {
            startActivity(youtubeIntent);
        } else {
            Intent webIntent = new Intent(getActivity(), DrarivioWebActivity.class);
            webIntent.setData(Uri.parse(url));
            // Pass along the value of EXTRA_HIDE_HOME_BUTTON from the fragment's arguments (if present)
            webIntent.putExtra(DrarivioBaseActivity.EXTRA_HIDE_HOME_BUTTON,
                    getArguments().getBoolean(DrarivioBaseActivity.EXTRA_HIDE_HOME_BUTTON, false));
            startActivity(webIntent);            
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
        // Results for other actions are ignored; for this action the status views are updated for
        // every result code before the switch.
        if(action != null && action.equals("com.drarivio.private.intent.ACTION_CUSTOME_SERVICE")){
            updateViews(resultCode);
            switch (resultCode) {
                case DrarivioBusinessService.STATUS_DONE:
                    Parcelable response = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                    if(response instanceof MediaList){
                        MediaList mediaList = (MediaList)response;
                        // Fragment and adapter get the same children, so getList() and what the
                        // adapter displays stay in step.
                        setList(mediaList.getChildren());
                        getAdapter().setList(mediaList.getChildren());
                    }
                    
                    break;
            }
        }
    }

 
    public void onRefreshClick() {
        // Make sure we are logged in
        if (!getApplication().isLoggedIn()) {
            // The login routine is only started here; the query below is still sent straight away
            // without waiting for it.
            getApplication().startLogInRoutine(null);
        }

        Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_CUSTOME_SERVICE",
                getActivity(), mReceiver);
        i.setClass(getActivity(), MediaIntentService.class);
        i.putExtra("com.drarivio.private.intent.EXTRA_CUSTOM_METHOD", "getMediaList");
        
        if (mCategory!=null) {
            // With category "news" the payload becomes "category,news".
            i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", String.format("category,%s", mCategory));
        }

        // Views switch to the running state before the service starts, so they show progress until
        // onReceiveResult reports back.
        updateViews(DrarivioBusinessService.STATUS_RUNNING);
        getActivity().startService(i);
        
    }

}
