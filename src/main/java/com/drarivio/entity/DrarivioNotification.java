package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class DrarivioNotification.
 */
public class DrarivioNotification implements ListableTreeAdapter.Listable {

	/** The id. */
	private long id;
	
	/** The title. */
	private String title;
	
	/** The message. */
	private String message;
	
	/** The type. */
	private String type;
	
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
		// The write order must match the Parcel constructor: id, title, message, type.
		dest.writeLong(this.id);
		dest.writeString(this.title);
		dest.writeString(this.message);
		dest.writeString(this.type);
	}
	
	/**
	 * The Parcelable Constructor.
	 *
	 * @param in the in
	 */
	protected DrarivioNotification(final Parcel in) {
		// The read order must match writeToParcel.
		this.id = in.readLong();
		this.title = in.readString();
		this.message = in.readString();
		this.type = in.readString();
	}
	
	/**
	 * Instantiates a new drarivio notification.
	 */
	public DrarivioNotification() {
		
	}
	
	/**
	 * The Json Constructor.
	 *
	 * @param entity the entity
	 * @throws JSONException the jSON exception
	 */
	public DrarivioNotification(JSONObject entity) throws JSONException {
		// names and values share index order. Unknown keys are ignored, and a missing key leaves
		// id at 0 or the string null.
		JSONArray names = entity.names();
		JSONArray values = entity.toJSONArray(names);			
		
		for (int i = 0; i < values.length(); i++) {
			if (names.getString(i).equals("id")) {
				this.id = values.getLong(i);
			} else if (names.getString(i).equals("notificationTitle")) {
				this.title = values.getString(i);
			} else if  (names.getString(i).equals("notificationMessage")) {
				this.message = values.getString(i);
			} else if (names.getString(i).equals("notificationType")) {
				this.type = values.getString(i);
			}
		}
	}
	
	/**
	 * The Copy Constructor.
	 *
	 * @param notification the notification
	 */
	public DrarivioNotification(DrarivioNotification notification) {
		// Copies all four fields; Strings are immutable, so the copy is independent.
		this.id = notification.id;
		this.title = notification.title;
		this.message = notification.message;
		this.type = notification.type;
	}

	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getId()
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(long id) {
		this.id = id;
	}

	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getTitle()
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title.
	 *
	 * @param title the new title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the message.
	 *
	 * @param message the new message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The Parcelable.
	 */
	public static Parcelable.Creator<DrarivioNotification> CREATOR =
		new Parcelable.Creator<DrarivioNotification>() {
			public DrarivioNotification createFromParcel(final Parcel in) {
				return new DrarivioNotification(in);
			}		
			public DrarivioNotification[] newArray(final int size) {
				return new DrarivioNotification[size];
			}
	};

	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Equality compares the toString text, so two notifications are equal when id, title,
		// message and type all match.
		return obj != null && obj instanceof DrarivioNotification && this.toString().equals(obj.toString());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Notification:id=" + this.id);
		sb.append("|title=" + this.title);
		sb.append("|message=" + this.message);
		sb.append("|type=" + this.type);
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getSummary()
	 */
	public String getSummary() {
		// The summary repeats the title rather than the message.
		return this.title;
	}
	
	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getDefaultIconId()
	 */
	public int getDefaultIconId() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getIcon()
	 */
	public Image getIcon() {
		// Return null to get the defaults
		return null;
	}

	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getChildren()
	 */
	public ListableTreeAdapter.Listable[] getChildren() {
		// Notifications are leaves with no children.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#compare(com.drarivio.adapters.ListableTreeAdapter.Listable, com.drarivio.adapters.ListableTreeAdapter.Listable)
	 */
	public int compare(ListableTreeAdapter.Listable object1, ListableTreeAdapter.Listable object2) {
		// Sorts by title with case-sensitive String.compareTo, so "Zoo" sorts before "apple". A
		// null argument gives 0.
		int rc = 0;
		if (object1 != null && object2 != null) {
			String s1 = object1.getTitle();
			String s2 = object2.getTitle();
			if (s1 != null && s2 != null) {
				rc = s1.compareTo(s2);
			} else {
				if (s1 != null || s2 != null) {
					// Null titles sort after non-null ones: s1 null returns 1 and s2 null returns
					// -1. Two null titles compare as 0.
					return s1 == null ? 1 : -1;
				}
			}
		}
		return rc;
	}
}
