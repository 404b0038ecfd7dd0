/*
 * A Location that also carries membership data: featured flag, level, website and social links,
 * all read from the inherited attributes map by parseAttributes after each construction path. It
 * is parcelable through CREATOR and, as a Listable, its compare orders premium members before
 * basic ones.
 */
package com.drarivio.Chamber;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.chamber2go.R;
import com.drarivio.entity.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class Member extends Location implements ListableTreeAdapter.Listable
{
	public static final int BASIC = 0;
	public static final int PREMIUM = 1;

	private boolean isFeatured;
	private int mType;
	private String mUrl;
	
	private String mTwitterUrl;
	private String mLinkedUrl;
	private String mFBUrl;

	/**
	 * Each constructor runs parseAttributes after super so the membership fields match the
	 * attributes just loaded.
	 */
	public Member(Location l)
    {
        super(l);
        parseAttributes();
    }

	private Member(Parcel source) 
	{		
		super(source);
		parseAttributes();
	}

	public Member(JSONObject json) throws JSONException
	{
		super(json);
		parseAttributes();
	}


	@Override
	public void parseAttributes()
	{
		super.parseAttributes();
		
		// Only an absent or "off" value is handled; any other value leaves the flag as it was.
		String featured = attributes.getString("featured");
		if(featured == null || featured.equalsIgnoreCase("off"))
			setFeatured(false);
		
		String level = attributes.getString("locationLevel");
		// Absent or "basic" gives BASIC, "premium" gives PREMIUM, and any other value leaves mType
		// unchanged.
		if(level == null || level.equalsIgnoreCase("basic"))
			setType(BASIC);
		else if(level.equalsIgnoreCase("premium"))
			setType(PREMIUM);	
		
		mTwitterUrl = attributes.getString("twitterUrl");
		mLinkedUrl = attributes.getString("linkedInUrl");
		mFBUrl  = attributes.getString("facebookUrl");
		setUrl(attributes.getString("url"));
	}
	
	/**
	 * Rebuilds a Member through the private Parcel constructor, which also reruns parseAttributes.
	 */
	public static Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() 
	{
        public Member createFromParcel(Parcel source) 
        {
        	return new Member(source);
        }

        public Member[] newArray(int size) 
        {
            return new Member[size];
        }
    };

	public String getTwitterUrl()
	{
		return mTwitterUrl;
	}

	public void setTwitterUrl(String mTwitterUrl) 
	{
		this.mTwitterUrl = mTwitterUrl;
	}

	public String getLinkedUrl() 
	{
		return mLinkedUrl;
	}

	public void setLinkedUrl(String mLinkedUrl) 
	{
		this.mLinkedUrl = mLinkedUrl;
	}

	public String getFBUrl() 
	{
		return mFBUrl;
	}

	public void setFBUrl(String mFBUrl) 
	{
		this.mFBUrl = mFBUrl;
	}

	public void setType(int mType) 
	{
		this.mType = mType;
	}

	public int getType() 
	{
		return mType;
	}

	public void setFeatured(boolean isFeatured) 
	{
		this.isFeatured = isFeatured;
	}

	public boolean isFeatured() 
	{
		return isFeatured;
	}

	public void setUrl(String mUrl) 
	{
		this.mUrl = mUrl;
	}

	public String getUrl() 
	{
		return mUrl;
	}

	@Override
	public int compare(ListableTreeAdapter.Listable object1, ListableTreeAdapter.Listable object2) 
	{
		// Either side null counts as equal; both sides are cast to Member, so other Listable types
		// throw ClassCastException.
		if(object1 == null || object2 == null)
			return 0;
		
		// The lower type sorts later: BASIC (0) against PREMIUM (1) returns 1, putting premium
		// first; equal types return 0.
		if(((Member)object1).getType() != ((Member)object2).getType())
			return ((Member)object1).getType() < ((Member)object2).getType() ? 1 : -1;
			
		return 0;
	}

	@Override
	public int getDefaultIconId() 
	{
		return R.drawable.ic_loading;
	}
}
