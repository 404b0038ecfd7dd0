/*
 * Parses a group list from a JSON reply. Under a groups wrapper it reads a status and, when the
 * status type is 0, a groups value that is either an array or a single object; each element
 * becomes a Group with a name, description, id and membership flag. Without the wrapper, status
 * and groups both stay null. With a nonzero status, groups stays null, and getGroupNames and
 * getSelectedGroups then return null. The static helpers turn the per-group membership flags into
 * a string of '1' and '0' characters and back, one character per group in array order.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Groups implements Parcelable {
    
    public static class Group implements java.io.Serializable {
        private final String name, desc;
        private final long id;
        private boolean userInGroup;
        
        /**
         * optString gives an empty string, optLong 0 and optBoolean false for missing keys, so
         * building a Group never throws.
         */
        public Group(JSONObject json) {
            name = json.optString("name");
            desc = json.optString("description");
            id = json.optLong("id");
            userInGroup = json.optBoolean("belongs");
        }
        
        public String getName() {return name;}
        public String getDesc() {return desc;}
        public long getID() {return id;}
        public boolean userInGroup() {return userInGroup;}
        
        public void setUserInGroup(boolean inGroup) {
            userInGroup = inGroup;
        }
    }

    Status status;
    Group[] groups;
    
    public Status getStatus() { return status; }
    public Group[] getGroups() { return groups; }
    public String[] getGroupNames() {
        if (groups == null) return null;
        String[] ret = new String[groups.length];
        for (int i = 0; i < ret.length; i ++) ret[i] = groups[i].name;
        return ret;
    }
    public boolean[] getSelectedGroups() {
        if (groups == null) return null;
        boolean[] ret = new boolean[groups.length];
        for (int i = 0; i < ret.length; i++) ret[i] = groups[i].userInGroup();
        return ret;
    }
    
    public Groups(JSONObject json) throws JSONException {
        JSONObject object = json.optJSONObject("groups");
        if (object != null) {
            status = new Status(object.getJSONObject("status"));
            if (status.getStatusType() == 0) {
                JSONArray array = object.optJSONArray("groups");
                if (array != null) {
                    groups = new Group[array.length()];
                    for (int i = 0; i < groups.length; i ++) {
                        groups[i] = new Group(array.getJSONObject(i));
                    }
                } else {
                    groups = new Group[1];
                    groups[0] = new Group(object.getJSONObject("groups"));
                }
            }
        }
    }
    
    private Groups(Parcel source) {
        status = (Status) source.readParcelable(Status.class.getClassLoader());
        // writeToParcel stores the groups with writeArray, each Group as a Serializable value, and
        // they are copied back element by element into a Group[].
        Object[] objs = source.readArray(Group[].class.getClassLoader());
        if (objs != null) {
            groups = new Group[objs.length];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = (Group) objs[i];
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(status, 0);
        dest.writeArray(groups);
    }

    public static final Parcelable.Creator<Groups> CREATOR =
        new Parcelable.Creator<Groups>() {
        public Groups createFromParcel(Parcel source) {
            return new Groups(source);
        }
        public Groups[] newArray(int size) {
            return new Groups[size];
        }
    };
    
    /**
     * For example, {true, false, true} gives "101"; null or empty input gives an empty string.
     */
    public static String getPrefString(boolean[] selectedGroups) {
        String ret = "";
        if (selectedGroups != null)
            for (int i = 0; i < selectedGroups.length; i++)
                ret += selectedGroups[i] ? "1" : "0";
        return ret;
    }
    
    /**
     * Inverse of getPrefString: "101" gives {true, false, true}. Any character other than '1'
     * reads as false, and a null string throws NullPointerException.
     */
    public static boolean[] getArrayFromPrefString(String prefString) {
        boolean[] ret = new boolean[prefString.length()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = prefString.charAt(i) == '1' ? true : false;
        }
        return ret;
    }
}
