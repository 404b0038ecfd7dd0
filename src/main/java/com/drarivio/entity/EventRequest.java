package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity class for Drarivio API Event Listing call.
 */
public class EventRequest implements Parcelable {
    
    private Status status;
    private Event[] events;
    private String response;

    public static Parcelable.Creator<EventRequest> CREATOR = new Parcelable.Creator<EventRequest>() {
        public EventRequest createFromParcel(Parcel arg0) {
            return new EventRequest(arg0);
        }

        public EventRequest[] newArray(int arg0) {
            return new EventRequest[arg0];
        }
    };
    
    /**
     * The read order must match writeToParcel: events, then status, then response.
     */
    protected EventRequest(Parcel source) {
        Parcelable[] pa = source.readParcelableArray(Event.class.getClassLoader());
        if (pa != null) {
            events = new Event[pa.length];
            for (int i = 0; i < pa.length; i++) events[i] = (Event) pa[i];
        }
        status = (Status) source.readParcelable(Status.class.getClassLoader());
        response = source.readString();
    }
    
    /**
     * Expects {"events": {"status": ..., "events": ...}}. The full input is kept as text in
     * response.
     */
    public EventRequest(JSONObject json) throws JSONException {
        response = json.toString();
        JSONObject jsonObject = json.getJSONObject("events");
        status = new Status(jsonObject.getJSONObject("status"));
        
        // Any status type other than 0 leaves events as an empty array rather than null.
        if (status.getStatusType() == 0) {
            try {
                JSONArray eventArray = jsonObject.getJSONArray("events");
                // first deal with just pulling them all out into a list
                // then we'll put them into an ordered tree-like structure
                LinkedList<Event> list = new LinkedList<Event>();
                for (int i = 0; i < eventArray.length(); i++) list.add(new Event(eventArray.getJSONObject(i)));

                // A top-level event that also has an entry listing it as parent
                // takes over that entry's id, and the entry itself is dropped.
                HashMap<Long, Event> orignalParents = new HashMap<Long, Event>();
                for (Event e : list) if (e.getParentId() == 0L) orignalParents.put(e.getId(), e);
                Iterator<Event> iter = list.iterator();
                while (iter.hasNext()) {
                    Event e = iter.next();
                    if (orignalParents.containsKey(e.getParentId())) {
                        // Worked example: a top-level event with id 5 and an entry with id 9 and
                        // parentId 5 leave one top-level event with id 9. When there are several
                        // such entries, the last one in list order sets the id. The map keys are
                        // not updated, so later entries still match the old id.
                        orignalParents.get(e.getParentId()).setId(e.getId());
                        iter.remove();
                    }
                }

                // now put them into the tree structure
                LinkedList<Event> parents = new LinkedList<Event>();
                // Children are grouped by parent id after the renaming above, so they attach to
                // each top-level event's new id.
                HashMap<Long, LinkedList<Event>> children = new HashMap<Long, LinkedList<Event>>();
                for (Event e : list) {
                    if (e.getParentId() == 0L) parents.add(e);
                    else {
                        if (!children.containsKey(e.getParentId())) {
                            children.put(e.getParentId(), new LinkedList<Event>());
                        }
                        children.get(e.getParentId()).add(e);
                    }
                }
                
                // the parents list now contains the top-level List "tree branches";
                // the children list contains each parent's children in seperate lists
                // which can be "looked up" by parent ID.  This code puts children
                // lists into the children's parents.
                events = new Event[parents.size()];
                // Top-level events keep the order in which they appear in the response.
                parents.toArray(events);
                // Only top-level events receive children here, so an entry whose parent is itself
                // a child is not reachable from events. A child list found here replaces any
                // children the event parsed from its own "events" key.
                for (int i = 0; i < events.length; i++) {
                    long id = events[i].getId();
                    LinkedList<Event> childList = children.get(id);
                    if (childList != null) {
                        Event[] childArray = new Event[childList.size()];
                        childList.toArray(childArray);
                        events[i].setChildren(childArray);
                    }
                }
            } catch (JSONException e) {
                // try a single Event
                events = new Event[] {new Event(jsonObject.getJSONObject("events"))};
            }
        } else {
            events = new Event[0];
        }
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
    
    public String getResponse() {
        return response;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(events, 0);
        dest.writeParcelable(status, 0);
        dest.writeString(response);
    }

}
