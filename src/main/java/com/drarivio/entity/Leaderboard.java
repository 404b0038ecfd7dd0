package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class Leaderboard.
 */
public class Leaderboard implements Parcelable {
	
	/** The status. */
	Status status;
	
	/** The entries. */
	Entry[] entries;
	
	/**
	 * Constructor for creating a Leaderboard Object
	 *
	 * @param response the response
	 * @throws JSONException the jSON exception
	 */
	public Leaderboard(JSONObject response) throws JSONException {
		// The response must contain a "leaderboard" object. optJSONObject yields null when it is
		// absent, and the next line then throws.
		final JSONObject lb = response.optJSONObject("leaderboard");
		this.status = new Status(lb.getJSONObject("status"));
		
		// Entries are parsed only for status type 0. For any other status, entries stays null and
		// getEntries returns null.
		if (this.status.getStatusType() == 0) {		
			/*
			 * Looks like they don't return an array, when the only array has 1 entry.
			 * 
			 */
			JSONArray array = lb.optJSONArray("leaderboard");
			// The inner "leaderboard" value is an array when there are several entries, but a
			// single object when there is one. The array form is tried first.
			if (array != null) {
				entries = new Entry[array.length()];
				for (int i = 0; i < array.length(); i++) {
					entries[i] = new Entry(array.getJSONObject(i));
				}
			} else {
				// This wraps a lone object in a one-element array. If the value is neither an
				// array nor an object, entries stays null.
				JSONObject e = lb.optJSONObject("leaderboard");
				if (e != null) {
					entries = new Entry[1];
					entries[0] = new Entry(e);
				}
			}
		}
	}
	
	/**
	 * Parcel Constructor
	 *
	 * @param in the in
	 */
	private Leaderboard(final Parcel in) {
		// The read order must match writeToParcel: status first, then the entry array.
		this.status = in.readParcelable(Status.class.getClassLoader());
		// A null array comes back when entries was null on write, so entries stays null here too.
		Parcelable[] ps = in.readParcelableArray(Entry.class.getClassLoader());
		if (ps != null) {
			entries = new Entry[ps.length];
			for (int i = 0; i < ps.length; i++ ) {
				entries[i] = (Entry)ps[i];
			}
		}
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
	 * Gets the entries.
	 *
	 * @return the entries
	 */
	public Entry[] getEntries() {
		// Returns the internal array itself, which may be null.
		return entries;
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
		// The write order must match the Parcel constructor.
		dest.writeParcelable(status, 0);
		dest.writeParcelableArray(entries, 0);
	}
	
	/**
	 * The Class Entry.
	 */
	public final static class Entry implements ListableTreeAdapter.Listable {
		
		/** The email. */
		private String email;
		
		/** The first name. */
		private String firstName;
		
		/** The last name. */
		private String lastName;
		
		/** The username. */
		private String username;
		
		/** The nickname. */
		private String nickname;
		
		/** The points. */
		private String points;
		
		/**
		 * JSON Constructor.
		 *
		 * @param obj the obj
		 */
		public Entry(JSONObject obj) {
			// optString gives "" for a missing key, so no field is null after JSON parsing. The
			// nickname key is spelled "nickName".
			this.email = obj.optString("email");
			this.firstName = obj.optString("firstName");
			this.lastName = obj.optString("lastName");
			this.username = obj.optString("username");
			this.points = obj.optString("points");
			this.nickname = obj.optString("nickName");
		}

		/**
		 * Parcel Constructor.
		 *
		 * @param in the in
		 */
		private Entry(final Parcel in) {
			// The read order must match writeToParcel: email, firstName, lastName, username,
			// points, nickname.
			this.email = in.readString();
			this.firstName = in.readString();
			this.lastName = in.readString();
			this.username = in.readString();
			this.points = in.readString();
			this.nickname = in.readString();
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
			// The write order must match the Parcel constructor.
			dest.writeString(this.email);
			dest.writeString(this.firstName);
			dest.writeString(this.lastName);
			dest.writeString(this.username);
			dest.writeString(this.points);
			dest.writeString(this.nickname);
		}
		
		/**
		 * The parcelable.
		 */
		public static final Parcelable.Creator<Entry> CREATOR =
			new Parcelable.Creator<Entry>() {
				public Entry createFromParcel(final Parcel in) {
					return new Entry(in);
				}

				public Entry[] newArray(final int size) {
					return new Entry[size];
				}
		};
		
		/**
		 * Sets the email.
		 *
		 * @param email the new email
		 */
		public void setEmail(String email) {
			this.email = email;
		}

		/**
		 * Gets the email.
		 *
		 * @return the email
		 */
		public String getEmail() {
			return email;
		}

		/**
		 * Sets the first name.
		 *
		 * @param firstName the new first name
		 */
		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		/**
		 * Gets the first name.
		 *
		 * @return the first name
		 */
		public String getFirstName() {
			return firstName;
		}

		/**
		 * Sets the last name.
		 *
		 * @param lastName the new last name
		 */
		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		/**
		 * Gets the last name.
		 *
		 * @return the last name
		 */
		public String getLastName() {
			return lastName;
		}

		/**
		 * Sets the username.
		 *
		 * @param username the new username
		 */
		public void setUsername(String username) {
			this.username = username;
		}

		/**
		 * Gets the username.
		 *
		 * @return the username
		 */
		public String getUsername() {
			return username;
		}

		/**
		 * Sets the points.
		 *
		 * @param points the new points
		 */
		public void setPoints(String points) {
			this.points = points;
		}

		/**
		 * Gets the points.
		 *
		 * @return the points
		 */
		public String getPoints() {
			return points;
		}

		/* (non-Javadoc)
		 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#compare(com.drarivio.adapters.ListableTreeAdapter.Listable, com.drarivio.adapters.ListableTreeAdapter.Listable)
		 */
		@Override
		public int compare(ListableTreeAdapter.Listable object1, ListableTreeAdapter.Listable object2) {
			// Both arguments must be Entry instances, because the casts sit outside the try. Null
			// arguments, equal points or unparsable points compare as 0.
			int rc = 0;
			if (object1 != null && object2 != null) {
				final String points1 = ((Entry)object1).points;
				final String points2 = ((Entry)object2).points;
				
				try {
					int i1 = Integer.valueOf(points1);
					int i2 = Integer.valueOf(points2);
					if (i1 != i2) {
						// Higher points sort first: points "120" against "80" returns -1.
						return i1 < i2 ? 1 : -1;
					}
				} catch (Exception e) {
					// This is reached when points is "" or not an integer, for example when the
					// key was missing.
					rc = 0;
				}
			}
			return rc;
		}

		/* (non-Javadoc)
		 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getTitle()
		 */
		public String getTitle() {
			// A nickname is shown in double quotes, so Ace becomes "Ace". A null or empty nickname
			// shows as Anonymous.
			if (this.nickname != null && !this.nickname.equals("")) {
				return "\"" + this.nickname + "\"";
			}
			return "Anonymous";
		}
		
		/* (non-Javadoc)
		 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getSummary()
		 */
		public String getSummary() {
			// When points is empty this yields " Points".
			return this.points + " Points";
		}
		
		/* (non-Javadoc)
		 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getIcon()
		 */
		public Image getIcon() {
			return null;
		}
		
		/* (non-Javadoc)
		 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getDefaultIconId()
		 */
		public int getDefaultIconId() {
			return 0;
		}
		
		/* (non-Javadoc)
		 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getId()
		 */
		@Override
		public long getId() {
			// Entry does not override hashCode, so the id is per instance and changes after a
			// parcel round trip.
			return this.hashCode();
		}
		
		/* (non-Javadoc)
		 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getChildren()
		 */
		@Override
		public ListableTreeAdapter.Listable[] getChildren() {
			return null;
		}
		
	}

	/**
	 * The parcelable.
	 */
	public static final Parcelable.Creator<Leaderboard> CREATOR =
		new Parcelable.Creator<Leaderboard>() {
			public Leaderboard createFromParcel(final Parcel in) {
				return new Leaderboard(in);
			}

			public Leaderboard[] newArray(final int size) {
				return new Leaderboard[size];
			}
	};
}
