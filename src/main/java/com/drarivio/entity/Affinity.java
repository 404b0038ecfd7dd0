/*
 * Parses an "affinity" object into point and reward arrays and a Status, matching child values to
 * names by index. Each of "pointData" and "rewardData" may be an array or a single object, and a
 * single object becomes a one-element array. Unlike Affinities, parsing does not depend on the
 * status. The nested PointData and RewardData log their own parse errors and keep whatever fields
 * were set before the failure. Parcelling writes rewards, points and status in that order, and the
 * private constructor reads them back in the same order.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Affinity implements Parcelable  {

	RewardData[] rewards;
	PointData[] points;
	Status status;


	/**
	 * Json constructor
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public Affinity(JSONObject json) throws JSONException {
		JSONObject affinity = json.getJSONObject("affinity");
		JSONArray names = affinity.names();
		// toJSONArray(names) lines values up with names, so values at index i belongs to names at
		// index i.
		JSONArray values = affinity.toJSONArray( names );

		for(int i = 0; i < names.length(); i++) {
			if(names.getString(i).equals("pointData")) {
				// optJSONArray returns null when the value is not an array, which selects the
				// single-object path; getJSONObject throws if the value is neither.
				JSONArray data = values.optJSONArray( i );
				
				if ( data != null ) {
					points = new PointData[data.length()];
					for(int j = 0; j< points.length; j++) {
						points[j] = new PointData( data.getJSONObject(j) );
					}
				}
				else {
					points = new PointData[1];
					points[0] = new PointData( values.getJSONObject(i) );
				}
			} else if(names.getString(i).equals("rewardData")) {
				JSONArray data = values.optJSONArray( i );
                           
                if ( data != null ) {
                	rewards = new RewardData[data.length()];
                	for(int j = 0; j < rewards.length; j++) {
                		rewards[j] = new RewardData( data.getJSONObject(j) );
                	}
                }
                else {
                	rewards = new RewardData[1];
                	rewards[0] = new RewardData( values.getJSONObject(i) );
                }
			} else if(names.getString(i).equals("status")) {
				// Status stays null if the response has no "status" key.
				status = new Status(values.getJSONObject(i));
			}
		}
	}

 
	/**
	 * Parcelable
	 * 
	 * @param in
	 */
	private Affinity(Parcel in) {
		// readParcelableArray returns a Parcelable[], so copy into typed arrays
		Parcelable[] rewardObjs = in.readParcelableArray(RewardData.class.getClassLoader());
		if ( rewardObjs != null ) {
			rewards = new RewardData[rewardObjs.length];
			for(int i = 0; i < rewardObjs.length; i++) {
				rewards[i] = (RewardData) rewardObjs[i];
			}
		}
		Parcelable[] pointObjs = in.readParcelableArray(PointData.class.getClassLoader());
		if ( pointObjs != null ) {
			points = new PointData[pointObjs.length];
			for(int i = 0; i < pointObjs.length; i++) {
				points[i] = (PointData) pointObjs[i];
			}
		}
		// Read last, matching writeToParcel.
		status = in.readParcelable(Status.class.getClassLoader());
	}
	
	/**
	 * default constructor
	 */
	public Affinity() {
		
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
		// The caller's flags are passed on to the nested writes; this order must match the private
		// constructor.
		dest.writeParcelableArray( rewards, flags );
		dest.writeParcelableArray( points, flags);
		dest.writeParcelable(status, flags);

	}

	public static final Creator<Affinity> CREATOR =
		new Parcelable.Creator<Affinity>() {
		public Affinity createFromParcel(Parcel in) {
			return new Affinity(in);
		}

		public Affinity[] newArray( int s ) {
			return new Affinity[ s ];
		}
	};

	
	/**
	 * @return the rewards
	 */
	public RewardData[] getRewards() {
		return rewards;
	}
	/**
	 * @param rewards the rewards to set
	 */
	public void setRewards(RewardData[] rewards) {
		this.rewards = rewards;
	}
	/**
	 * @return the points
	 */
	public PointData[] getPoints() {
		return points;
	}
	/**
	 * @param points the points to set
	 */
	public void setPoints(PointData[] points) {
		this.points = points;
	}

	public Status getStatus() {
		return status;
	}


	public void setStatus(Status status) {
		this.status = status;
	}

	
	/**
	 * The PointData element
	 */
	public static class PointData implements Parcelable {
		String description;
		String type;
		int total;
		int merchantId;

		/**
		 * Json Constructor
		 * 
		 * @param json
		 */
		public PointData(JSONObject json) {
			// Any exception stops the loop but keeps the fields already set. org.json gives names
			// in no fixed order, so a non-numeric "total" can leave different fields unset from
			// one run to the next. Unparsed ints stay 0.
			try{
				JSONArray names = json.names();
				JSONArray values = json.toJSONArray( names );

				for(int i = 0; i < names.length(); i++) {
					if(names.getString(i).equals("description")) {
						description =  values.getString(i);
					} else if(names.getString(i).equals("total")) {
						total = values.getInt(i);
					} else if(names.getString(i).equals("type")) {
						type = values.getString(i);
					} else if(names.getString(i).equals("merchantId")) {
						merchantId = values.getInt(i);
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), e.toString() , e);
			}
		}
		
		/**
		 * Parcelable constructor
		 * 
		 * @param in
		 */
		private PointData(Parcel in) {
			// Same order as writeToParcel: description, type, total, merchantId.
			description = in.readString();
			type = in.readString();
			total = in.readInt();
			merchantId = in.readInt();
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
			dest.writeString( description );
			dest.writeString( type );
			dest.writeInt( total );
			dest.writeInt( merchantId );
		}

		public static final Parcelable.Creator<PointData> CREATOR =
			new Parcelable.Creator<PointData>() {
			public PointData createFromParcel(Parcel in) {
				return new PointData(in);
			}

			public PointData[] newArray( int s ) {
				return new PointData[ s ];
			}
		};

		public String getDescription() {
			return description;
		}


		public String getType() {
			return type;
		}


		public int getTotal() {
			return total;
		}


		public int getMerchantId() {
			return merchantId;
		}
	}
	
	
	/**
	 * The RewardData element
	 */
	public static class RewardData implements ListableTreeAdapter.Listable {
		long timeAwarded;
		String description;
		String name;
		String type;
		String imageUrl;
		String thumbUrl;
		
		
		/**
		 * Json constructor
		 * 
		 * @param json
		 */
		RewardData(JSONObject json) {
			// As in PointData, one failure ends parsing, and the fields read before it are kept.
			try{
				JSONArray names = json.names();
				JSONArray values = json.toJSONArray( names );

				for(int i = 0; i < names.length(); i++) {
					if(names.getString(i).equals("awarded")) {
						Time t = new Time();
						// Parses an RFC 3339 string. A bad format throws a runtime exception,
						// which the outer catch logs, and timeAwarded stays 0.
						t.parse3339(values.getString(i));
						
						timeAwarded = t.toMillis(false);
					} else if(names.getString(i).equals("description")) {
						description =  values.getString(i);
					} else if(names.getString(i).equals("name")) {
						name =  values.getString(i);
					} else if(names.getString(i).equals("payload")) {
						// payload is "thumbUrl|imageUrl"
						try {
							// The pipe is escaped because split takes a regex. "a|b" gives
							// thumbUrl "a" and imageUrl "b". "a" alone sets thumbUrl, then urls[1]
							// throws, and the inner catch leaves imageUrl null. Segments after the
							// second are ignored.
							String[] urls = values.getString(i).split("\\|");
							thumbUrl = urls[0];
							imageUrl = urls[1];
						}
						catch( Exception e) {
							Log.e(getClass().getSimpleName(), e.toString() , e);
						}
						
					} else if(names.getString(i).equals("type")) {
						type = values.getString(i);
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), e.toString() , e);
			}
		}


		/**
		 * The read order must match writeToParcel: timeAwarded, description, name, type, imageUrl, thumbUrl.
		 */
		private RewardData(Parcel in) {
			timeAwarded = in.readLong();
			description = in.readString();
			name = in.readString();
			type = in.readString();
			imageUrl = in.readString();
			thumbUrl = in.readString();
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
			dest.writeLong( timeAwarded );
			dest.writeString( description );
			dest.writeString( name );
			dest.writeString( type );
			dest.writeString( imageUrl );
			dest.writeString( thumbUrl );


		}
	
		public static final Parcelable.Creator<RewardData> CREATOR =
			new Parcelable.Creator<RewardData>() {
			public RewardData createFromParcel(Parcel in) {
				return new RewardData(in);
			}

			public RewardData[] newArray( int s ) {
				return new RewardData[ s ];
			}
		};
		
		public long getTimeAwarded() {
			return timeAwarded;
		}

		public String getDescription() {
			return description;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		@Override
		public int compare(ListableTreeAdapter.Listable object1, ListableTreeAdapter.Listable object2) {
			return 0;
		}

		@Override
		public ListableTreeAdapter.Listable[] getChildren() {
			return null;
		}


		@Override
		public int getDefaultIconId() {
			// Shown while the thumbnail from getIcon is not yet available.
			return R.drawable.ic_loading;
		}


		@Override
		public Image getIcon() {
			// The first argument is thumbUrl's hash, so rewards with the same thumbnail URL pass
			// the same value.
			return new Image( thumbUrl.hashCode(), 0L, thumbUrl );
		}


		@Override
		public long getId() {
			// Every reward reports the same id.
			return 0;
		}


		@Override
		public String getSummary() {
			return getDescription();
		}


		@Override
		public String getTitle() {

			// Formats the award time as two-digit month, day and year in the device's time zone; a
			// reward with no "awarded" field shows the epoch date.
			return DateFormat.format("MM/dd/yy", timeAwarded).toString();
		}
	}
}
