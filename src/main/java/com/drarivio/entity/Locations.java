package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This object contains both the return status and list of stores
 * </p>
 */
public class Locations implements Parcelable {

	/** The locations. */
	private Location[] locations;

	/** The status. */
	private Status status;

	/** The response. */
	private String response;

	/**
	 * Instantiates a new locations.
	 */
	public Locations() {
		// The default instance has an empty location array and a fresh Status, not nulls.
		locations = new Location[0];
		status = new Status();
	}
	
	/**
	 * Parcel Constructor.
	 *
	 * @param in the in
	 */
	private Locations(final Parcel in) {
		// The read order must match writeToParcel: locations, status, response.
		Parcelable[] locs = in.readParcelableArray(Location.class.getClassLoader());
		// A null array was written when no locations were parsed
		if (locs != null) {
			this.locations = new Location[locs.length];
			for (int i = 0; i < locs.length; i++) {
				this.locations[i] = (Location)locs[i]; 
			}
		}
		this.status = (Status)in.readParcelable(Status.class.getClassLoader());
		this.response = in.readString();
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelableArray(this.locations, 0);
		// status must be non-null here, because describeContents is called on it.
		dest.writeParcelable(this.status, this.status.describeContents());
		dest.writeString(this.response);
	}

	/**
	 * Json Constructor.
	 *
	 * @param jsonObject the json object
	 * @throws JSONException the jSON exception
	 */
	public Locations(JSONObject jsonObject) throws JSONException {	
		// The full raw JSON is kept as a string for getResponse, before it is unwrapped.
		response = jsonObject.toString();
		JSONObject actualObject = jsonObject.getJSONObject("locations");		
		setStatus(new Status(actualObject.getJSONObject("status")));
		
		// Locations are parsed only for status type 0. Otherwise locations stays null.
		if (getStatus().getStatusType() == 0) {
			// names and values share index order, so names.getString(i) labels values[i].
			JSONArray names = actualObject.names();
			JSONArray values = actualObject.toJSONArray(names);			
			
			for (int i = 0; i < values.length(); i++) {
				if (names.getString(i).equals("locations")) {
					try {
						// "locations" is an array when there are several, but a single object when
						// there is one. getJSONArray throws for the object form, which the catch
						// handles.
						JSONArray storesArray = values.getJSONArray(i);
						locations = new Location[storesArray.length()];
						for (int j = 0; j < storesArray.length(); j++) {
							locations[j] = new Location(storesArray.getJSONObject(j));
						}
					} catch (JSONException e) {
						// If the value is neither an array nor an object, this getJSONObject
						// throws out of the constructor.
						locations = new Location[1];
						locations[0] = new Location(values.getJSONObject(i));
					}
				}
			}
		}
	}

	/**
	 * The parcelable.
	 */
	public static Parcelable.Creator<Locations> CREATOR =
		new Parcelable.Creator<Locations>() {
			public Locations createFromParcel(final Parcel in) {
				return new Locations(in);
			}		
			public Locations[] newArray(final int size) {
				return new Locations[size];
			}
	};
	
	/**
	 * Gets the locations.
	 *
	 * @return the locations
	 */
	public Location[] getLocations() {
		return locations;
	}
	
	/**
	 * Returns the Location for the given id, or null if not found. 
	 *
	 * @param id the id
	 * @return the object or null
	 */
	public Location getLocation(long id) {
		// Returns the first match. Returns null when nothing matches or when locations is null or
		// empty.
		Location loc = null;
		if (locations != null && locations.length != 0) {
			for (Location location : this.locations) {
				if (location.getId() == id) {
					loc = location;
					break;
				}
			}
		}
		return loc;
	}

	/**
	 * Sets the locations.
	 *
	 * @param locs the new locations
	 */
	public void setLocations(Location[] locs) {
		locations = locs;
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	public void setStatus(Status status) {
		this.status = status;
	}
	
	/**
	 * Gets the response.
	 *
	 * @return the response
	 */
	public String getResponse() {
		return response;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Only the status is included, not the locations.
		StringBuffer sb = new StringBuffer();
		sb.append("Stores:");
		sb.append("|status=" + status);
		return sb.toString();
	}
}
