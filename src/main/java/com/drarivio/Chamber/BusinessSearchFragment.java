/*
 * Builds the business search form: a name field, a banner image loaded from the URL in
 * ChamberSettings, and category and search buttons. Tapping the banner opens the configured click
 * link, the category button opens CategorySearch, and the search button starts MemberListActivity
 * with a "memberName,<text>" criterion once at least three characters are typed.
 */
package com.drarivio.Chamber;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.drarivio.base.fragments.Fragment;
import com.drarivio.chamber2go.R;
import com.drarivio.entity.Image;
import com.drarivio.util.IntentSupport;
import com.drarivio.widget.DrarivioImageView;

public class BusinessSearchFragment extends Fragment{
	
	private EditText mBusinessName;
	private DrarivioImageView mImage; 
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_activity, null);
		
		mBusinessName = (EditText)v.findViewById(R.id.business_name);
		mImage = (DrarivioImageView)v.findViewById(R.id.search_image);
		
		Image xImg = new Image();
		xImg.setDefaultResource(R.drawable.ic_loading);
		xImg.setUrl(ChamberSettings.getBusinessImageUrl());
		xImg.setLastUpdateDate(System.currentTimeMillis());
		
		mImage.setDrarivioImage(xImg);
		mImageLoader.loadImage(mImage, null);
		
		mImage.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onImageClick(v);
			}
		});
		
		v.findViewById(R.id.category).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onCategoryClick(v);
			}
		});
		
		v.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onFindClick(v);
			}
		});
		
		return v;
	}
	
	public String getBusinessName()
	{
		// Returns an empty string before onCreateView has set the field, so onFindClick never gets
		// null.
		return mBusinessName == null ? "" : mBusinessName.getText().toString();
	}
		
	public void onImageClick(View v)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		// If reading or parsing the click URL throws (for example when it is null), the tap is
		// ignored; the activity is started only when some app can handle the intent, so an
		// unresolved ACTION_VIEW cannot crash the screen.
		try
		{
			i.setData(Uri.parse(ChamberSettings.getBusinessImageClick()));
		}
		catch (Exception e)
		{
			return;
		}
		if (IntentSupport.isIntentAvailable(getActivity(), i))
			startActivity(i);
	}
	
	public void onCategoryClick(View v)
	{
		Intent i = new Intent(getActivity(), CategorySearch.class);
		i.putExtras(Bundle.EMPTY);
		startActivity(i);
	}
	
	public void onFindClick(View v)
	{
		try
		{
			String bname = getBusinessName();
			
			// The text is not trimmed, so spaces count: "Ace" passes and searches
			// "memberName,Ace", while "Ab" only shows the toast.
			if (bname.length() < 3)
			{
				Toast.makeText(getActivity(), "Please enter at least 3 characters", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Intent i = new Intent(getActivity(), MemberListActivity.class);
				i.putExtra("extra.membersearch", String.format("memberName,%s", bname));
				startActivity(i);
			}
		}
		catch (Exception e)
		{
			Toast.makeText(getActivity(), 
					"An error has occured while searching, please try again. If the problem persists please contact support.", 
					Toast.LENGTH_LONG).show();
		}
	}
}
