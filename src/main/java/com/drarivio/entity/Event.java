/*
 * Models one event read from a JSON object, holding its schedule, contact, location, media and
 * free-form attribute data, and serves as a tree node through its child events. The JSON
 * constructor walks the object's keys in step with their values and copies known keys into fields.
 * It accepts several fields sent either as an array or as a single object, and parses child events
 * under "events" recursively. Events also travel through Android Parcels, where writeToParcel and
 * the private Parcel constructor must write and read exactly the same sequence of values. The
 * Listable methods expose the name as the title and a formatted start time as the summary.
 */
package com.drarivio.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.media.MediaList;
import com.drarivio.media.DrarivioMedia;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity class for Drarivio API Event Listing call.
 */
public class Event implements ListableTreeAdapter.Listable {

    /**
     * Rebuilds an Event from a Parcel through the private Parcel constructor.
     */
    public static  Parcelable.Creator<Event> CREATOR = 
            new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel parcel) {
            return new Event(parcel);
        }
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * A parentId of 0 is also what an event gets when its JSON has no parentId key. startDate and
     * endDate hold epoch milliseconds, since getStartDate and getEndDate pass them to
     * setTimeInMillis.
     */
    private long id, parentId, startDate, endDate;
    private String description, name, address, city, state, zipcode, 
                   accountId, email, phone, locationName, rsvpPhone, url, 
                   type, timeZone, rsvpName, rsvpEmail;
    
    private MediaList media;
    /**
     * Every constructor and setChildren store this with runtime type Event[], which lets callers
     * cast getChildren back to Event[].
     */
    private Event[] children;
    /**
     * Filled from the JSON attributes entries as string key/value pairs; null when the JSON had no
     * attributes key.
     */
    private Bundle attributes;
    private ArrayList<NameValuePair> locationPoints;
    private Location[] locations;
    
    /**
     * Sets only the id. The string must be a decimal long or Long.valueOf throws
     * NumberFormatException, and every other field stays null or 0.
     */
    public Event(String id) {
        this.id = Long.valueOf(id);
    }
    
    public Event(JSONObject jsonObject) throws JSONException {
        // names and toJSONArray(names) line up by index, so names.getString(i) labels the value at
        // i; keys that no branch below matches are ignored.
        JSONArray names = jsonObject.names();
        JSONArray values = jsonObject.toJSONArray(names);
        
        for (int i = 0; i < values.length(); i++) {
            // Each key is parsed inside its own try, so a wrongly typed value is logged and
            // skipped while the remaining keys still load.
            try {
                if (names.getString(i).equals("id")) {
                    id = values.getLong(i);
                }
                else if (names.getString(i).equals("accountId")) {
                    accountId = values.getString(i);
                }
                else if (names.getString(i).equals("description")) {
                    description = values.getString(i);
                }
                else if (names.getString(i).equals("email")) {
                    email = values.getString(i);
                }
                else if (names.getString(i).equals("locationName")) {
                    locationName = values.getString(i);
                }
                else if (names.getString(i).equals("eventName")) {
                    name = values.getString(i);
                }
                else if (names.getString(i).equals("eventType")) {
                    type = values.getString(i);
                }
                else if (names.getString(i).equals("parentId")) {
                    parentId = values.getLong(i);
                }
                else if (names.getString(i).equals("startDate")) {
                    startDate = values.getLong(i);
                }
                else if (names.getString(i).equals("endDate")) {
                    endDate = values.getLong(i);
                }
                else if (names.getString(i).equals("url")) {
                	setUrl(values.getString(i));
                }
                else if (names.getString(i).equals("rsvpPhone")) {
                    rsvpPhone = values.getString(i);
                }
                else if (names.getString(i).equals("phone")) {
                    phone = values.getString(i);
                }
                else if (names.getString(i).equals("rsvpName")) {
                    setRsvp(values.getString(i));
                }
                else if (names.getString(i).equals("rsvpEmail")) {
                    rsvpEmail = values.getString(i);
                }
                else if (names.getString(i).equals("timeZone")) {
                    timeZone = values.getString(i);
                }
                else if (names.getString(i).equals("address")) {
                    address = values.getString(i);
                }
                else if (names.getString(i).equals("city")) {
                    city = values.getString(i);
                }
                else if (names.getString(i).equals("state")) {
                    state = values.getString(i);
                }
                else if (names.getString(i).equals("zipcode")) {
                    zipcode = values.getString(i);
                }
                else if (names.getString(i).equals("url")) {
                    url = values.getString(i);
                }
                else if (names.getString(i).equals("mediaList")) {
                    // MediaList expects its data under a mediaList key, so the value is rewrapped.
                    // An object is tried first; if the value is an array, getJSONObject throws and
                    // the array is wrapped instead.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("mediaList", values.getJSONObject(i));
                        media = new MediaList(json);
                    } catch (JSONException err) {
                        JSONArray array = values.getJSONArray(i);
                        JSONObject json = new JSONObject();
                        json.put("mediaList", array);
                        media = new MediaList(json);
                    }
                }
                else if (names.getString(i).equals("locationPoints")) {
                    // locationPoints and attributes share the entry-list format that
                    // unpackAttributes accepts.
                    locationPoints = unpackAttributes(values, i);
                }
                else if (names.getString(i).equals("locations")) {
                    try {
                        // An array yields one Location per element; a single object makes
                        // getJSONArray throw and falls to the catch.
                        JSONArray storesArray = values.getJSONArray(i);
                        locations = new Location[storesArray.length()];
                        for (int k = 0; k < storesArray.length(); k ++) {
                            locations[k] = new Location(storesArray.getJSONObject(k));
                        }

                    } catch (JSONException e) {
                        // Handles the single location case, sent as a
                        // single object instead of an array.
                        locations = new Location[1];
                        locations[0] = new Location(
                                values.getJSONObject(i));
                    }
                }
                else if (names.getString(i).equals("attributes")) {
                    // Each pair becomes a Bundle string; a repeated key keeps its last value,
                    // because putString replaces earlier ones.
                    attributes = new Bundle();
                    ArrayList<NameValuePair> arraylist = 
                        unpackAttributes(values, i);
                    for (NameValuePair nvp : arraylist) {
                        attributes.putString(nvp.getName(), nvp.getValue());
                    }
                }
            } catch (Exception e) {
                // Only per-key failures are caught here; a JSONException while building child
                // events below propagates to the caller.
                Log.e(getClass().getSimpleName(), "event parsing error", e);
            }
        }
        
        if (jsonObject.has("events")) {
            // Child events come either as an array or as a single object.
            JSONArray array = jsonObject.optJSONArray("events");
            // optJSONArray returns null for a non-array value, which selects the single-object
            // branch.
            if (array != null) {
                children = new Event[array.length()];
                for (int i = 0; i < children.length; i++) {
                    // Each child's own constructor handles its "events" key, so grandchildren are
                    // parsed as well.
                    children[i] = new Event(array.getJSONObject(i));
                }
            }
            else {
                children = new Event[1];
                children[0] = new Event(jsonObject.getJSONObject("events"));
            }
        }
            
        
    }

    /**
     * Private helper function that handles the entry field being sent either
     * as an array of key-value pairs or as a single key-value pair.
     */
	private ArrayList<NameValuePair> unpackAttributes(JSONArray values,
			int i) throws JSONException {
		ArrayList<NameValuePair> ret = new ArrayList<NameValuePair>();
		// The value at i must be a JSON object with an entry key, or getJSONObject throws to the
		// caller's per-key catch.
		JSONObject jattribs = values.getJSONObject(i);
		try {
			// An entry array keeps every complete pair in order; for example, the entries {key a,
			// value 1} and {key b} yield the single pair a=1.
			JSONArray entry = jattribs.getJSONArray("entry");
			for (int att = 0; att < entry.length(); att ++) {
			    JSONObject pair = entry.getJSONObject(att);
			    try {
			        String name = pair.getString("key");
			        String value = pair.getString("value");
			        ret.add(new NameValuePair(name, value));
			    } catch (JSONException e) {
			        // Entries without a key or value are skipped.
			    }
			}
		} catch (JSONException err) {
		    // Reached when entry is not an array; this single entry object must carry both key and
		    // value, otherwise the exception propagates.
		    JSONObject entry = jattribs.getJSONObject("entry");
			ret.add(new NameValuePair(entry.getString("key"),
					entry.getString("value")));
		}
		return ret;
	}
	
	public Bundle getAttributes() {
	    return attributes;
	}
        public void setAttributes(Bundle atts) {
            attributes = atts;
        }
	
	public ArrayList<NameValuePair> getLocationPoints() {
	    return locationPoints;
	}
	
	/**
	 * Returns null both when no attributes were parsed and when the name is absent.
	 */
	public String getAttribute(String name) {
	    return attributes == null 
	    	? null
	    	: attributes.getString(name);
	}
	
	public String getDescription() {
	    return description;
	}
	
        public void setDescription(String description) {
            this.description = description;
        }
	
	public String getName() {
	    return name;
	}

	public void setName(String name) {
	    this.name = name;
	}
	
	public String getRsvpEmail() {
	    return rsvpEmail;
	}
	
	public String getType() {
	    return type;
	}
	
	public void setType(String type) {
	    this.type = type;
	}
	public long getId() {
	    return id;
	}
	 public void setId(long id) {
	     this.id = id;
	 }
	public long getParentId() {
	    return parentId;
	}
        public void setParentId(long parentId) {
            this.parentId = parentId;
        }
	public String getRsvpPhone() {
	    return rsvpPhone;
	}
	
	public Calendar getEndDate() {
	    // Each call builds a fresh GregorianCalendar in the default time zone, so callers may
	    // change it without touching the stored millis; a stored 0 gives the epoch instant.
	    Calendar c = new GregorianCalendar();
	    c.setTimeInMillis(endDate);
	    return c;
	}
	
	public Calendar getStartDate() {
	    Calendar c = new GregorianCalendar();
	    c.setTimeInMillis(startDate);
	    return c;
	}
	
	public void setUrl(String url) {
	    this.url = url;
	}
	
	public String getUrl() {
	    return url;
	}
	
	public void setLocations(Location[] locations) {
	    this.locations = locations;
	}
	
	public Location[] getLocations() {
	    return locations;
	}
	
	/**
	 * A key/value string pair that parcels as the name followed by the value; CREATOR reads them
	 * back in that order.
	 */
	public static class NameValuePair implements Parcelable {
	    private String name, value;
	    
	    public static final Parcelable.Creator<NameValuePair> CREATOR = 
        new Parcelable.Creator<NameValuePair>() {
            public NameValuePair createFromParcel(Parcel arg0) {
                String name = arg0.readString();
                String value = arg0.readString();
                return new NameValuePair(name, value);
            }

            public NameValuePair[] newArray(int arg0) {
                return new NameValuePair[arg0];
            }
        };
        
	    public NameValuePair(String name, String value) {
	        this.name = name;
	        this.value = value;
	    }
	    
	    public String getName() {
	        return name;
	    }
	    
	    public String getValue() {
	        return value;
	    }
	    
	     public int describeContents() {
	        return 0;
	     }
	     public void writeToParcel(Parcel arg0, int arg1) {
	         arg0.writeString(name);
	         arg0.writeString(value);	 
	     }
	}

    /**
     * Reads fields in the exact order writeToParcel writes them, so adding or moving a field means
     * changing both methods together. startDate and endDate appear twice in the stream, and the
     * fields keep the second pair read here.
     */
    private Event(Parcel source) {
        description = source.readString();
        name = source.readString();
        url = source.readString();
        id = source.readLong();
        parentId = source.readLong();
        type = source.readString();
        endDate = source.readLong();
        startDate = source.readLong();
        // Children come back as Parcelable[] and are copied into a new Event[], so getChildren
        // keeps its Event[] runtime type.
        Parcelable[] pa = source.readParcelableArray(
                Event.class.getClassLoader());
        if (pa != null) {
            children = new Event[pa.length];
            for (int i = 0; i < pa.length; i ++) children[i] = (Event) pa[i];
        }
        media = (MediaList) source.readParcelable(
                MediaList.class.getClassLoader());
        accountId = source.readString();
        locationName = source.readString();
        address = source.readString();
        city = source.readString();
        state = source.readString();
        zipcode = source.readString();
        email = source.readString();
        phone = source.readString();
        rsvpPhone = source.readString();
        attributes = source.readBundle();
        startDate = source.readLong();
        endDate = source.readLong();
        timeZone = source.readString();
        locationPoints = new ArrayList<NameValuePair>();
        source.readTypedList(locationPoints, NameValuePair.CREATOR);
        // An empty list is turned back into null, matching an event that had no locationPoints.
        if (locationPoints.size() == 0) locationPoints = null;
        pa = source.readParcelableArray(Location.class.getClassLoader());
        if (pa != null) {
            locations = new Location[pa.length];
            for (int i = 0; i < pa.length; i++) locations[i] = (Location) pa[i];
        }
        rsvpName = source.readString();
        rsvpEmail = source.readString();
    }
    
    public void setChildren(Event[] children) {
        this.children = children;
    }

    /**
     * Returns the Event[] children typed as Listable[]; null when the event has none.
     */
    public ListableTreeAdapter.Listable[] getChildren() {
        return children;
    }

    public int getDefaultIconId() {
        return 0;
    }

    public Image getIcon() {
        return null;
    }


    public String getSummary() {
        // The pattern gives month abbreviation, day and year, then 12-hour time, an AM/PM marker
        // and a zone name, all in the default time zone rather than the timeZone field.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy @ h:mm a zz");
        return simpleDateFormat.format(getStartDate().getTime());
    }


    public String getTitle() {
        return name;
    }
    
    public String getRsvp() {
        return rsvpName;
    }
    
    public void setRsvp (String rsvp) {
        rsvpName = rsvp;
    }
    
    public MediaList getMediaList() {
        return media;
    }
    
    public DrarivioMedia[] getMedia(String type) {
        // Never returns null: without a media list it yields an empty array, so callers can loop
        // directly.
        return media != null ? media.getMediaByType(type) : new DrarivioMedia[0];
    }


    public int compare(ListableTreeAdapter.Listable object1, ListableTreeAdapter.Listable object2) {
        // Reports every pair of items as equal.
        return 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * This write order defines the Parcel layout that the private constructor reads back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeLong(id);
        dest.writeLong(parentId);
        dest.writeString(type);
        dest.writeLong(endDate);
        dest.writeLong(startDate);
        dest.writeParcelableArray(children, 0);
        dest.writeParcelable(media, 0);
        dest.writeString(accountId);
        dest.writeString(locationName);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zipcode);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(rsvpPhone);
        dest.writeBundle(attributes);
        dest.writeLong(startDate);
        dest.writeLong(endDate);
        dest.writeString(timeZone);
        dest.writeTypedList(locationPoints);
        dest.writeParcelableArray(locations, 0);
        dest.writeString(rsvpName);
        dest.writeString(rsvpEmail);
        
    }

    public String getAccountId() {
        return accountId;
    }
    public String getLocationName() {
        return locationName;
    }
   
    public String getAddress() {
        return address;
    }
  
   public  String getCity() {
       return city;
   }
   public  String getState() {
       return state;
   }
   public  String getZipcode() {
       return zipcode;
   }

   public String getEmail() {
        return email;
    }
  
    public String getPhone() {
        return phone;
    }
      
}
