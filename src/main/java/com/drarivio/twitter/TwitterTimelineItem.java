/*
 * A single tweet kept as a Parcelable value, so the service can return arrays of them through a
 * Bundle. It is built from JSON of either a user timeline or a search result. Equality is by
 * id_str, ordering is newest first by creation time, and the Listable methods supply the list
 * row's title and relative-age summary.
 */
package com.drarivio.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.entity.Image;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single timeline item or
 * tweet.
 * 
 */
public class TwitterTimelineItem implements
		ListableTreeAdapter.Listable, Comparable<TwitterTimelineItem> {

	final String id_str;
	final String text;
	/**
	 * Creation time in epoch milliseconds, taken from the parsed date.
	 */
	final long created_at;
	final String userId;
	final String from_user;
	final String from_user_name;

	/**
	 * The JSON dates are tried with this pattern first, then with the comma-separated backup form.
	 */
	static final SimpleDateFormat sFormatter = new SimpleDateFormat(
			"EEE MMM dd kk:mm:ss Z y", Locale.US);
	static final SimpleDateFormat sBackupFormatter = new SimpleDateFormat(
			"EEE, dd MMM y kk:mm:ss Z", Locale.US);
	/**
	 * A counter shared by all items and used only by getId.
	 */
	static long sId = 0L;

	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one order without
	 * the other misreads every field.
	 */
	private TwitterTimelineItem(final Parcel source) {
		id_str = source.readString();
		text = source.readString();
		created_at = source.readLong();
		userId = source.readString();
		from_user = source.readString();
		from_user_name = source.readString();
	}

	public static final Parcelable.Creator<TwitterTimelineItem> CREATOR =
			new Parcelable.Creator<TwitterTimelineItem>() {

				@Override
				public TwitterTimelineItem createFromParcel(Parcel source) {
					return new TwitterTimelineItem(source);
				}

				@Override
				public TwitterTimelineItem[] newArray(int size) {
					return new TwitterTimelineItem[size];
				}
			};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id_str);
		dest.writeString(text);
		dest.writeLong(created_at);
		dest.writeString(userId);
		dest.writeString(from_user);
		dest.writeString(from_user_name);
	}

	/**
	 * id_str and created_at are required, since getString throws when they are missing. text uses
	 * optString, which gives an empty string when it is absent.
	 */
	public TwitterTimelineItem(JSONObject obj) throws JSONException, ParseException {
		this.id_str = obj.getString("id_str");
		this.text = obj.optString("text");


		final String date = obj.getString("created_at");
		Date d = null;
		// If the backup pattern also fails, its ParseException leaves the constructor.
		try {
			d = sFormatter.parse(date);
		} catch (Exception e) {
			// try backup
			d = sBackupFormatter.parse(date);
		}
		this.created_at = d.getTime();

		// A nested user object marks the timeline layout: screen_name fills both userId and
		// from_user_name. Without it, the search fields are read and userId stays null.
		final JSONObject jsonUser = obj.optJSONObject("user");
		if (jsonUser != null) {
			// using timeline for user
			this.userId = jsonUser.optString("screen_name");
			this.from_user = jsonUser.optString("name");
			this.from_user_name = jsonUser.optString("screen_name");
		}
		else {
			// using search
			this.userId = null;
			this.from_user = obj.optString("from_user");
			this.from_user_name = obj.optString("from_user_name");
		}
	}

	/**
	 * Only id_str decides equality, so a repeated tweet collapses in a hash set.
	 */
	@Override
	public boolean equals(Object o) {
		return (!(o instanceof TwitterTimelineItem)) ? false :
				((TwitterTimelineItem) o).id_str.equals(id_str);
	}

	@Override
	public int hashCode() {
		int result = 17;
		// The long timestamp is folded to an int by XOR-ing its high and low 32 bits.
		result = 31 * result + (int) (created_at ^ (created_at >>> 32));
		result = 31 * result + (text == null ? 0 : text.hashCode());
		result = 31 * result + (id_str.hashCode());
		return result;
	}

	@Override
	public ListableTreeAdapter.Listable[] getChildren() {
		return null;
	}

	@Override
	public int getDefaultIconId() {
		return 0;
	}

	@Override
	public Image getIcon() {
		return null;
	}

	@Override
	public long getId() {
		// Each call returns a new, higher value from the shared counter.
		return (++sId);
	}

	/**
	 * Age is reduced step by step through seconds, minutes, hours and days. For example, 90000 s
	 * is 1500 min, then 25 h, then 1 day, giving "1 day ago"; 150 s becomes 2 min, giving "2
	 * minutes ago".
	 */
	@Override
	public String getSummary() {
		String info;
		final long now = System.currentTimeMillis();
		long age = now - created_at;
		age /= 1000l;
		if (age < 60) {
			info = (age == 1) ? "1 second ago" : age + " seconds ago";
		}
		else {
			age /= 60;
			if (age <= 1) {
				info = "1 minute ago";
			}
			else if (age < 60) {
				info = age + " minutes ago";
			}
			else {
				age /= 60;
				if (age <= 1) {
					info = "1 hour ago";
				}
				else if (age < 24) {
					info = age + " hours ago";
				}
				else {
					age /= 24;
					if (age <= 1) {
						info = "1 day ago";
					}
					else {
						info = age + " days ago";
					}
				}
			}
		}

		return info;
	}

	@Override
	public String getTitle() {
		// When both names are set, the title is "name - handle", a platform line break, then the
		// text. Otherwise it is the text alone.
		return (from_user != null && from_user_name != null) ? String.format("%s - %s%n%s", from_user, from_user_name, text) : text;
	}

	/**
	 * Returns 1 when object1 is older, so ascending sorts put the newest first and Collections.max
	 * yields the oldest tweet. Any non-item argument compares as 0.
	 */
	@Override
	public int compare(ListableTreeAdapter.Listable object1, ListableTreeAdapter.Listable object2) {
		return (!(object1 instanceof TwitterTimelineItem)) ? 0 :
			(!(object2 instanceof TwitterTimelineItem)) ? 0 :
				((TwitterTimelineItem) object1).created_at == ((TwitterTimelineItem) object2).created_at ? 0 :
				((TwitterTimelineItem) object1).created_at < ((TwitterTimelineItem) object2).created_at ? 1 : -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public int compareTo(TwitterTimelineItem another) {
		return compare(this, another);
	}

	/**
	 * @return The URL to this status.
	 */
	public String getUrl() {
		// The status link is built from userId and id_str.
		return String.format(
				"http://twitter.com/%s/status/%s",
				userId,
				id_str);
	}

	/**
	 * The string representation of this item, which is the unique identifier.
	 */
	public String getIdStr() {
		return id_str;
	}

	/**
	 * @return Who posted this status.
	 */
	public String getFromUser() {
		return from_user;
	}

	/**
	  * @return Who posted this status as a proper name.
	  */
	public String getFromUserName() {
		return from_user_name;
	}
}
