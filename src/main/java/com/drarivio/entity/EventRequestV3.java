/*
 * Parses an event-list reply: the eventList object carries a status and, only when its type is 0,
 * an events value that is either an array or a single event object. A nonzero status gives an
 * empty array rather than null. getEvent searches the whole tree depth-first, children included,
 * while getEventsForType filters only the top-level events. The events and the status round-trip
 * through a Parcel in that order.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity class for Drarivio API Event Listing call.
 */
public class EventRequestV3 implements Parcelable {
    
    private Status status;
    private Event[] events;

    public static Parcelable.Creator<EventRequestV3> CREATOR = new Parcelable.Creator<EventRequestV3>() {
        public EventRequestV3 createFromParcel(Parcel arg0) {
            return new EventRequestV3(arg0);
        }

        public EventRequestV3[] newArray(int arg0) {
            return new EventRequestV3[arg0];
        }
    };
    
    protected EventRequestV3(Parcel source) {
        Parcelable[] pa = source.readParcelableArray(Event.class.getClassLoader());
        if (pa != null) {
            events = new Event[pa.length];
            for (int i = 0; i < pa.length; i++) events[i] = (Event) pa[i];
        }
        status = (Status) source.readParcelable(Status.class.getClassLoader());
    }
    
    public EventRequestV3(JSONObject json) throws JSONException {
        JSONObject jsonObject = json.getJSONObject("eventList");
        status = new Status(jsonObject.getJSONObject("status"));
        
        if (status.getStatusType() == 0) {
            try {
                // If events is a single object, getJSONArray throws and the catch wraps that
                // object as a one-element array.
                JSONArray eventArray = jsonObject.getJSONArray("events");
                events = new Event[eventArray.length()];
                for (int i = 0; i < eventArray.length(); i++) events[i] = new Event(eventArray.getJSONObject(i));
            } catch (JSONException e) {
                // try a single Event
                events = new Event[] {new Event(jsonObject.getJSONObject("events"))};
            }
        } else {
            events = new Event[0];
        }
    }
    
    public Event getEvent(long id) {
        return events == null ? null : getEvent(id, events);
    }
    
    /**
     * Depth-first in pre-order: each event is checked before its children, so when ids repeat the
     * first one reached wins. The cast works because children are always stored as Event[].
     */
    private Event getEvent(long id, Event[] events) {
        for (Event e : events) {
            if (e.getId() == id) {
                return e;
            } else if (e.getChildren() != null) {
                e = getEvent(id, (Event[]) e.getChildren());
                if (e != null) return e;
            }
        }
        return null;
    }
    
    public Event[] getEventsForType(String type) {
        if (events == null) return null;
        ArrayList<Event> list = new ArrayList<Event>();
        // Case-insensitive match. An event whose type is null never matches, but a null type
        // argument throws NullPointerException.
        for (Event e : events) if (type.equalsIgnoreCase(e.getType())) list.add(e);
        Event[] ret = new Event[list.size()];
        list.toArray(ret);
        return ret;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public void setEvents(Event[] events) {
        this.events = events;
    }

    public Event[] getEvents() {
        return events;
    }
    
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(events, 0);
        dest.writeParcelable(status, 0);
    }

}
