/*
 * Parses a user-groups response into a status plus an array of groups and carries both through a
 * Parcel. Groups are read only when the status type is zero. A single group may arrive as an
 * object instead of an array, and it is then wrapped in a one-element array. Each UserGroup keeps
 * its text fields, optional media and points, and reports progress as purchases made over
 * purchases required. In tree lists a group shows its name and description.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.media.DrarivioMedia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGroupRequest implements Parcelable {

	/**
	 * Returns null when the response had no wrapper object, had a non-zero status type, or failed
	 * to parse before the array was made.
	 */
	public UserGroup[] getUserGroups() {
		return userGroups;
	}

	UserGroup[] userGroups;
	Status status;

	public UserGroupRequest() {
		
	}
	
	public UserGroupRequest(JSONObject json) {
		// A missing "userGroups" wrapper leaves both status and userGroups null.
		JSONObject actualObject = json.optJSONObject("userGroups");
		if(actualObject != null) {
			try {
				this.setStatus(new Status(actualObject.getJSONObject("status")));
				// A non-zero status type skips group parsing, so userGroups stays null.
				if(this.status.getStatusType() == 0) {
					JSONArray groupArray = actualObject.optJSONArray("userGroups");
					if(groupArray == null) {
						// a single group arrives as an object instead of an array
						userGroups = new UserGroup[1];
						userGroups[0] = new UserGroup(actualObject.getJSONObject("userGroups"));
					} else {
						userGroups = new UserGroup[groupArray.length()];
						for(int i = 0; i < userGroups.length; i++) {
							userGroups[i] = new UserGroup(groupArray.getJSONObject(i));
						}
					}
					
					
				}
			} catch (JSONException e) {
				// A JSON error is printed and swallowed; groups parsed before the error stay in
				// place and the later slots stay null.
				e.printStackTrace();
			}
		}		
		
		
	}


	@Override
	public int describeContents() {
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Status is written before the group array, and the Parcel constructor reads them back in
		// this order.
		dest.writeParcelable(this.status, 0);
		dest.writeParcelableArray(this.userGroups, 0);
		
	}

	public static final Parcelable.Creator<UserGroupRequest> CREATOR = new Parcelable.Creator<UserGroupRequest>() {
		public UserGroupRequest createFromParcel(Parcel source) {
			return new UserGroupRequest(source);
		}

		public UserGroupRequest[] newArray(int size) {
			return new UserGroupRequest[size];
		}
	};

	protected UserGroupRequest(Parcel source) {
		this.status = source.readParcelable(Status.class.getClassLoader());
		Parcelable[] groups = source.readParcelableArray(UserGroup[].class.getClassLoader());
		// A null array in the Parcel leaves userGroups null, the same as an instance that had no
		// groups.
		if (groups != null) {
			this.userGroups = new UserGroup[groups.length];
			for (int i = 0; i < groups.length; i++) {
				this.userGroups[i] = (UserGroup) groups[i];
			}
		}
	}


	private void setStatus(Status newStatus) {
		this.status = newStatus;
	}

	public static class UserGroup implements ListableTreeAdapter.Listable {
		String description;
		String id;
		String name;
		String purchasesMade;
		public UserGroup() {
			
		}
		
		public UserGroup(JSONObject json) throws JSONException {
			// optString yields "" for missing keys, so these text fields are never null when built
			// from JSON.
			this.description = json.optString("description");
			this.id = json.optString("id");
			this.name = json.optString("name");
			this.purchasesMade = json.optString("purchasesMade");
			this.purchasesRequired = json.optString("purchasesRequired");
			this.redemptionInfo = json.optString("redemptionInfo");
			// media may be an array or, for a single item, a plain object; both cases end up as an
			// array.
			if(json.has("media")) {
				JSONArray mArray = json.optJSONArray("media");
				if(mArray != null) {
					media = new DrarivioMedia[mArray.length()];
					for(int i = 0; i < mArray.length(); i++) {
						media[i] = new DrarivioMedia(mArray.getJSONObject(i));
					}
				} else {
					media = new DrarivioMedia[1];
					media[0] = new DrarivioMedia(json.getJSONObject("media"));
				}
			}
			// points stays null when the key is absent.
			if(json.has("points")) {
				this.points = new Affinity.PointData(json.getJSONObject("points"));
			}
		}
		
		String purchasesRequired;
		/**
		 * Computes made divided by required, times 100, truncated: 7 of 8 gives 87.5 and returns
		 * 87. Text that is not a number, including "" from a missing key, makes parsing throw and
		 * returns 0.
		 */
		public int getPercentComplete() {
			int i = 0;
			try {
				int need = Integer.valueOf(this.purchasesRequired);
				int bought = Integer.valueOf(this.purchasesMade);
				float fi = ((float)bought/need) * 100;
				i = (int) fi;
			} catch (Exception e) {
				
			}
			return i;
		}
		String redemptionInfo;
		DrarivioMedia[] media;
		Affinity.PointData points;
		
		
		protected UserGroup(Parcel source) {
			this.description = source.readString();
			this.id = source.readString();
			this.name = source.readString();
			this.purchasesMade = source.readString();
			this.purchasesRequired = source.readString();
			this.redemptionInfo = source.readString();
			// Fields are read in the exact order writeToParcel writes them; media stays null when
			// a null array was written.
			Parcelable[] ps = source.readParcelableArray(DrarivioMedia[].class.getClassLoader());
			if(ps != null) {
				media = new DrarivioMedia[ps.length];
				for (int i = 0; i < media.length; i++) {
					media[i] = (DrarivioMedia) ps[i];
				}
			}
			this.points = source.readParcelable(Affinity.PointData.class.getClassLoader());
		}
		
		public String getDescription() {
			return description;
		}

		public String getPurchasesMade() {
			return purchasesMade;
		}


		public String getPurchasesRequired() {
			return purchasesRequired;
		}

		public String getRedemptionInfo() {
			return redemptionInfo;
		}

		public DrarivioMedia[] getMedia() {
			return media;
		}

		

		@Override
		public int compare(ListableTreeAdapter.Listable lhs, ListableTreeAdapter.Listable rhs) {
			return 0;
		}


		@Override
		public int describeContents() {
			return 0;
		}


		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.description);
			dest.writeString(this.id);
			dest.writeString(this.name);
			dest.writeString(this.purchasesMade);
			dest.writeString(this.purchasesRequired);
			dest.writeString(this.redemptionInfo);
			dest.writeParcelableArray(this.media, 0);
			dest.writeParcelable(this.points, 0);
		}


		@Override
		public String getTitle() {
			return this.name;
		}


		@Override
		public String getSummary() {
			return this.description;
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
			// Requires id to hold a decimal long: Long.valueOf throws NumberFormatException
			// otherwise, including on "" from a missing key.
			return Long.valueOf(this.id);
		}


		@Override
		public ListableTreeAdapter.Listable[] getChildren() {
			return null;
		}
		
		public static Parcelable.Creator<UserGroup> CREATOR = new Parcelable.Creator<UserGroup>() {
			public UserGroup createFromParcel(Parcel source) {
				return new UserGroup(source);
			}

			public UserGroup[] newArray(int size) {
				return new UserGroup[size];
			}
		};
	}


	

}
