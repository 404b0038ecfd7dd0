/*
 * Parses a service response into a Status and an array of AffinityRel entries, then answers
 * lookups by event id, location id or both. Each lookup scans the array in order. The single-value
 * lookups return the first match, so later duplicates are ignored. When the status is non-zero the
 * array stays null, and every lookup returns false, null or an empty list. The object and its
 * entries parcel themselves in a fixed field order.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Affinities implements Parcelable {
	
	/**
	 * Null when the status was non-zero, or when a parcel carried no array.
	 */
	AffinityRel[] affinities;
	Status status;

	/**
	 * Returns true at the first entry whose event id matches.
	 */
	public boolean hasPointsForEventID( long eventId){
		boolean found = false;
		if ( affinities != null ) {
			for (int i = 0; i < affinities.length; i++) {
				if(affinities[i].getEventId() == eventId)
					return true;
			}
		}
		return found;
		
	}
	
	public AffinityRel[] getAffinities() {
		return affinities;
	}


	/**
	 * Returns the first matching entry's points, or null if none matches.
	 */
	public String getPointsForEventId( long eventId){
		String result = null;
		if ( affinities != null ) {
			for (int i = 0; i < affinities.length; i++) {
				if(affinities[i].getEventId() == eventId)
					return affinities[i].getPoints();
			}
		}
		return result;
		
	}
	
	public boolean hasPointsForlocationID( long locationId){
		boolean found = false;
		if ( affinities != null ) {
			for (int i = 0; i < affinities.length; i++) {
				if(affinities[i].getLocationId() == locationId)
					return true;
			}
		}
		return found;
		
	}
	
	public String getPointsForlocationId( long locationId){
		String result = null;
		if ( affinities != null ) {
			for (int i = 0; i < affinities.length; i++) {
				if(affinities[i].getLocationId() == locationId)
					return affinities[i].getPoints();
			}
		}
		return result;
		
	}
	
	/**
	 * Collects every matching entry in array order; the list is empty, never null, when nothing
	 * matches.
	 */
	public Collection<AffinityRel> getAffinityRelsForLocation( long locationId){
		LinkedList<AffinityRel> list = new LinkedList<AffinityRel>();
		if ( affinities != null ) {
			for (int i = 0; i < affinities.length; i++) {
				if(affinities[i].getLocationId() == locationId)
					list.add(affinities[i]);
			}
		}
		return list;
	
	}
	
	/**
	 * Checks the two ids separately, so they may match different entries. With entries (event 5,
	 * loc 1) and (event 6, loc 2), this returns true for (5, 2), while
	 * getPointsForLocationAndEvent(5, 2) returns null.
	 */
	public boolean hasPointsForEventAndLoc( long eventId, long locationId ){
		return (hasPointsForEventID( eventId ) && hasPointsForlocationID(locationId));
	}
	
	/**
	 * Takes eventId first despite the method name; both ids must match on the same entry.
	 */
	public String getPointsForLocationAndEvent( long eventId, long locationId ){
		String result = null;
		if ( affinities != null ) {
			for (int i = 0; i < affinities.length; i++) {
				if(affinities[i].getEventId() == eventId && affinities[i].getLocationId() == locationId)
					return affinities[i].getPoints();
			}
		}
		return result;
		
	}
	
	/**
	 * Throws JSONException if "affinities" or its "status" is absent. The inner "affinities" is
	 * only parsed when the status type is 0.
	 */
	public Affinities( JSONObject json ) throws JSONException{
		JSONObject result = json.getJSONObject("affinities");
		status = new Status(result.getJSONObject("status"));

		if ( status.getStatusType() == 0 ) {
			// "affinities" is either an array or a single object
			JSONArray at = result.optJSONArray("affinities");
			if ( at != null ) {
				affinities = new AffinityRel[at.length()];
				for(int i = 0; i < at.length(); i++) {
					affinities[i] = new AffinityRel(at.getJSONObject(i));
				}
			}
			else {
				affinities = new AffinityRel[1];
				affinities[0] = new AffinityRel( result.getJSONObject("affinities") );
			}
		}
	}

	

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads status and then the array, the same order writeToParcel writes them. The cast copy is
	 * needed because readParcelableArray returns Parcelable[].
	 */
	protected Affinities( Parcel source ) {
		status = source.readParcelable(Status.class.getClassLoader());
		Parcelable[] objs = source.readParcelableArray(AffinityRel[].class.getClassLoader());
		if ( objs != null ) {
			affinities = new AffinityRel[objs.length];
			for(int i = 0; i < objs.length; i++) {
				affinities[i] = (AffinityRel)objs[i];
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable( status, 0 );
		dest.writeParcelableArray( affinities, 0 );
	}
	
	public static Parcelable.Creator<Affinities> CREATOR =
		new Parcelable.Creator<Affinities>() {
		public Affinities createFromParcel(Parcel in) {
			return new Affinities(in);
		}

		public Affinities[] newArray( int s ) {
			return new Affinities[ s ];
		}
	};
	
	/**
	 * Missing numeric fields become 0 and missing strings become "", so an entry without an
	 * eventId matches a lookup for event 0.
	 */
	public static class AffinityRel implements ListableTreeAdapter.Listable {
		
		long eventId;
		long locationId;
		String points;
		String name;
		String desc;
		String action;
		
		public AffinityRel( JSONObject json ){
			eventId = json.optLong("eventId");
			locationId = json.optLong("locationId");
			points = json.optString("points");
			name = json.optString("name");
			desc = json.optString("description");
			action = json.optString("affinityActionName");
		}
		
		private AffinityRel( Parcel p ) {
			eventId = p.readLong();
			locationId = p.readLong();
			points = p.readString();
			name = p.readString();
			desc = p.readString();
			action = p.readString();
		}
		
		public long getEventId(){
			return eventId;
		}
		
		public long getLocationId(){
			return locationId;
		}
		
		public String getPoints(){
			return points;
		}
		
		public String getDescription() {
			return desc;
		}
		
		public String getAction() {
			return action;
		}
		
		/* (non-Javadoc)
		 * @see android.os.Parcelable#describeContents()
		 */
		@Override
		public int describeContents() {
			return 0;
		}
		
		/* (non-Javadoc)
		 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong( eventId );
			dest.writeLong( locationId );
			dest.writeString( points );
			dest.writeString( name );
			dest.writeString( desc );
			dest.writeString( action );
		}

		public static final Parcelable.Creator<AffinityRel> CREATOR =
			new Parcelable.Creator<AffinityRel>() {
			public AffinityRel createFromParcel(Parcel in) {
				return new AffinityRel(in);
			}

			public AffinityRel[] newArray( int s ) {
				return new AffinityRel[ s ];
			}
			
		};

		@Override
		public int compare(ListableTreeAdapter.Listable object1, ListableTreeAdapter.Listable object2) {
			// Reports every pair as equal, so it gives no ordering.
			return 0;
		}

		@Override
		public String getTitle() {
			return name;
		}

		@Override
		public String getSummary() {
			return points;
		}

		@Override
		public Image getIcon() {
			return null;
		}

		@Override
		public int getDefaultIconId() {
			return 0;
		}

		@Override
		public long getId() {
			// hashCode is not overridden here, so the id is per instance, and a copy read back
			// from a parcel gets a different id.
			return hashCode();
		}

		@Override
		public ListableTreeAdapter.Listable[] getChildren() {
			return null;
		}
		

		
	}

}
