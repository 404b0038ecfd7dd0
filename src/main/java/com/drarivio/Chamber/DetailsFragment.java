/*
 * Shows a location's details and, for premium members, fetches and lists the member's media.
 * onActivityCreated sends a getMediaList request to MediaIntentService through mReceiver; the
 * answer returns in onReceiveResult, which keeps only its own action and either builds a clickable
 * row per media item or toasts a status message. Clicking a row opens the media path with an
 * ACTION_VIEW intent.
 */
package com.drarivio.Chamber;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.chamber2go.R;
import com.drarivio.entity.Status;
import com.drarivio.media.MediaIntentService;
import com.drarivio.media.MediaList;
import com.drarivio.media.DrarivioMedia;
import com.drarivio.rewardslibrary.FragmentDetailsRWRDS;
import com.drarivio.util.IntentSupport;
import com.drarivio.widget.DrarivioImageView;

public class DetailsFragment extends FragmentDetailsRWRDS 
{	
	DrarivioImageView mPic1;
	DrarivioImageView mPic2;
	DrarivioImageView mPic3;
	TextView mText1;
	TextView mText2;
	TextView mText3;

	MediaList mMedia; 
	Member mMember; 

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Wraps the inherited store as a Member so its level attribute decides whether premium
		// media is requested.
		mMember = new Member(mStore);
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		super.onReceiveResult(resultCode, resultData);

		String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
		// Results for other actions are left to the superclass call above.
		if(action == null || !action.equals("com.drarivio.private.intent.ACTION_CUSTOME_SERVICE"))
			return;

		switch(resultCode)
		{
		// Only a completed request is handled; other result codes are ignored here.
		case DrarivioBusinessService.STATUS_DONE:
			Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
			// The response is either a media list, which is rendered, or a status, whose message
			// is shown as a toast.
			if(p instanceof MediaList)
			{
				mMedia = (MediaList) p;
				if(mMedia != null)
					showPremiumContent(getView());
			}
			else if(p instanceof Status)
			{
				Status s = (Status) p;
                Toast.makeText(getActivity(), s.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Requests media only while none is held and only for premium members.
		if(mMedia == null && mMember.getType() == Member.PREMIUM)
		{	
			Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_CUSTOME_SERVICE", 
					getActivity(), mReceiver);
			i.setClass(getActivity(), MediaIntentService.class);
			i.putExtra("com.drarivio.private.intent.EXTRA_CUSTOM_METHOD", "getMediaList");
			// Payload is a "key,value" pair, e.g. a member id of 42 gives "locationId,42".
			i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", String.format("locationId,%s", mMember.getId()));
			getActivity().startService(i);
		}
	}
	
	/**
	 * Requires a view containing media_list. Rows are appended, so a second call adds duplicates.
	 * Each child is cast to DrarivioMedia when clicked.
	 */
	private void showPremiumContent(View v)
	{
		LinearLayout list = (LinearLayout) v.findViewById(R.id.media_list);
		
		for(final ListableTreeAdapter.Listable media : mMedia.getChildren())
		{
			View listItem = getActivity().getLayoutInflater().inflate(R.layout.location_media_item, null);
			DrarivioImageView icon = (DrarivioImageView) listItem.findViewById(android.R.id.icon);
			TextView text = (TextView) listItem.findViewById(android.R.id.text1);
			listItem.setOnClickListener(new View.OnClickListener() 
			{	@Override
				public void onClick(View v) 
				{
					launchMedia(((DrarivioMedia)media).getPath());
				}
			});
			icon.setDrarivioImage(media.getIcon());
			// The icon is assigned first so the image loader has something to fetch for this view.
			mImageLoader.loadImage(icon, null);
			text.setText(media.getSummary());
			list.addView(listItem);
		}
	}
	
	private void launchMedia(String path)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(path));
		// Starts the viewer only when IntentSupport.isIntentAvailable returns true; otherwise a
		// toast reports the type as unsupported.
		if(IntentSupport.isIntentAvailable(getActivity(), i))
			startActivity(i);
		else
			Toast.makeText(getActivity(), "Data type not supported.", Toast.LENGTH_SHORT).show();
	}
	
}
