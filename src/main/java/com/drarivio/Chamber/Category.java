/*
 * Holds one business category as a name and a member count, shown as a ListableTreeAdapter row
 * with no children, icon or summary, and passed between components as a Parcelable.
 */
package com.drarivio.Chamber;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.entity.Image;

public class Category implements ListableTreeAdapter.Listable, Parcelable{

	/**
	 * Counter shared by all instances made through the public constructor; each takes the next
	 * value as its id, and the count restarts at zero with each new process.
	 */
	private static int ID = 0;
	private int id;
	private String mName;
	private int mCount;
	
	public String toString()
	{
		return String.format("%s (%s)", mName,mCount);
	}

	
	public String getName(){
		return mName;
	}
	
	public Category(String aName,int acount)
	{
		mName = aName;
		mCount = acount;
		id = ID++;
	}
	
	private Category(Parcel s)
	{
		mName = s.readString();
		mCount = s.readInt();
		// Read order must match writeToParcel (name, count, id); the restored id is kept and the
		// counter is not advanced.
		id = s.readInt();
	}
	
	public ListableTreeAdapter.Listable[] getChildren() {
		return null;
	}

	public int getDefaultIconId() {
		return 0;
	}

	public Image getIcon() {
		return null;
	}

	public long getId() {
		return id;
	}

	public String getSummary() {
		return null;
	}

	public String getTitle() {
		// For name "Dining" and count 12 this gives "Dining (12) ", with a trailing space.
		return mName + String.format(" (%s) ", mCount);
	}

	public int compare(ListableTreeAdapter.Listable object1, ListableTreeAdapter.Listable object2) {
		return 0;
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeInt(mCount);
		dest.writeInt(id);
	}
	
	public static Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel src) {
			return new Category(src);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

}
