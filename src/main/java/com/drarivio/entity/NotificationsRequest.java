/*
 * Holds the parsed reply to a notifications request: a status plus an optional array of
 * notifications, built either from the server's JSON or from a Parcel. The JSON constructor reads
 * the status first and fills the array only when the status type is 0, so callers should check
 * getStatus() before relying on the notifications. Lookups by id or index return null while the
 * array is null or empty. writeToParcel and the private Parcel constructor must use the same
 * order: array first, then status.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsRequest implements Parcelable {

    private DrarivioNotification[] notifications;
    private Status status;

    public NotificationsRequest() {

    }

    public static Parcelable.Creator<NotificationsRequest> CREATOR = new Parcelable.Creator<NotificationsRequest>() {

        @Override
        public NotificationsRequest createFromParcel(Parcel source) {
            return new NotificationsRequest(source);
        }

        @Override
        public NotificationsRequest[] newArray(int size) {
            return new NotificationsRequest[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array is written before the status, the same order the Parcel constructor reads them
        // in.
        dest.writeParcelableArray(notifications, 0);
        dest.writeParcelable(status, status.describeContents());
    }

    private NotificationsRequest(Parcel source) {
        Parcelable[] parcelables = source
                .readParcelableArray(DrarivioNotification.class.getClassLoader());
        // readParcelableArray returns a Parcelable[], which cannot be cast to
        // DrarivioNotification[], so each element is copied into a typed array.
        if (parcelables != null) {
            notifications = new DrarivioNotification[parcelables.length];
            for (int i = 0; i < parcelables.length; i++) {
                notifications[i] = (DrarivioNotification) parcelables[i];
            }
        }
        // Status is read after the array to match writeToParcel.
        status = source.readParcelable(Status.class.getClassLoader());
    }

    public NotificationsRequest(JSONObject jRequest) throws JSONException {
        // The payload is nested under a "notifications" object that holds both the status and the
        // notifications themselves.
        JSONObject actualObject = jRequest.getJSONObject("notifications");
        setStatus(new Status(actualObject.getJSONObject("status")));
        if (getStatus().getStatusType() == 0) {
            JSONArray names = actualObject.names();
            // toJSONArray returns values in the order of names, so index i pairs each key with its
            // value.
            JSONArray values = actualObject.toJSONArray(names);
            for (int i = 0; i < values.length(); i++) {
                // If no "notifications" key is present, the field stays null.
                if (names.getString(i).equals("notifications")) {
                    // The value may be an array or a single object; for {"notifications":{"id":5}}
                    // getJSONArray throws and the catch wraps that one object in an array of
                    // length 1.
                    try {
                        JSONArray jNotifications = values.getJSONArray(i);
                        notifications = new DrarivioNotification[jNotifications.length()];
                        for (int j = 0; j < jNotifications.length(); j++) {
                            notifications[j] = new DrarivioNotification(
                                    jNotifications.getJSONObject(j));
                        }
                    } catch (JSONException e) {
                        notifications = new DrarivioNotification[1];
                        notifications[0] = new DrarivioNotification(values.getJSONObject(i));
                    }
                }
            }
        }
    }

    public DrarivioNotification[] getNotifications() {
        return notifications;
    }

    /**
     * Linear search that returns the first notification whose id matches, or null when none does
     * or the array is empty.
     */
    public DrarivioNotification getNotification(long id) {
        if (notifications == null || notifications.length == 0) {
            return null;
        }
        for (DrarivioNotification notification : notifications) {
            if (notification.getId() == id) {
                return notification;
            }
        }
        return null;
    }
    
    /**
     * Only null and empty are guarded; an index outside 0..length-1 still throws
     * ArrayIndexOutOfBoundsException.
     */
    public DrarivioNotification getNotificationByIndex(int index) {
        if(notifications == null || notifications.length==0) {
            return null;
        }
        return notifications[index];
    }

    public void setNotifications(DrarivioNotification[] notifications) {
        this.notifications = notifications;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Stores:");
        sb.append("|status=" + status);
        return sb.toString();
    }
}
