/*
 * Carries the result code and message that the server attaches to replies; the other entity
 * classes read it first and treat statusType 0 as success. It is built empty, from JSON, or from a
 * Parcel, and writes statusType then message, the same order the Parcel constructor reads them in.
 * The JSON constructor accepts the two fields either at the top level or one level down under
 * "status".
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Status implements Parcelable{
	/**
	 * Result codes compared against statusType. Each code is distinct, and all are positive except
	 * SUCCESS at 0 and NO_NETWORK_CONNECTION and TIMEOUT_RESPONSE at -1 and -2.
	 */
	public static final int ALREADY_REGISTERED =        11;
	public static final int ALREADY_SCANNED =           140;
	public static final int ALREADY_SUBMITTED =         81;
	public static final int COULD_NOT_COMPLETE_ORDER =  26;
	public static final int COULD_NOT_PUBLISH_TO_FACEBOOK = 25;
	public static final int COULD_NOT_SEND_MESSAGE =    44;
	public static final int COUPON_ALREADY_REDEEMED =   22;
	public static final int EMPTY_FIRSTNAME =           8;
	public static final int EMPTY_LASTNAME =            9;
	public static final int INVALID_ACCOUNT =           38;
	public static final int INVALID_APP_ID =            3;
	public static final int INVALID_APP_TOKEN =         4;
	public static final int INVALID_AUTHORIZATION_TOKEN = 55;
	public static final int INVALID_COUPON_ID =         21;
	public static final int INVALID_EMAIL =            10;
	public static final int INVALID_ERROR_TYPE =        1;
	public static final int INVALID_GAME =              77;
	public static final int INVALID_GROUP =             41;
	public static final int INVALID_IMAGE =             37;
	public static final int INVALID_IMAGE_FORMAT =      36;
	public static final int INVALID_LAT =               6;
	public static final int INVALID_LONG =              7;
	public static final int INVALID_MESSAGE =           39;
	public static final int INVALID_ORDER_DATA =        31;
	public static final int INVALID_ORDER_ID =          30;
	public static final int INVALID_PASSWORD =         13;
	public static final int INVALID_PAYLOAD =           45;
	public static final int INVALID_PHONE_OR_EMAIL =    40;
	public static final int INVALID_PLATFORM =          43;
	public static final int INVALID_PRODUCT_DATA =      32;
	public static final int INVALID_QUESTION_ANSWER =   80;
	public static final int INVALID_SECURITY_TOKEN =   17;
	public static final int INVALID_SHOW_INFO =         47;
	public static final int INVALID_STOREID =          14;
	public static final int INVALID_UNIQUEID =         12;
	public static final int INVALID_USER =              27;
	public static final int INVALID_ZIPCODE =          5;
	public static final int KILL_SWITCH_FAILED =       16;
	public static final int NOT_AUTHORIZED =           51;
	public static final int NO_ACTIVE_SHOW =           48;
	public static final int NO_ADS_FOUND =             19;
	public static final int NO_AFFINITY =               75;
	public static final int NO_APP_SETTINGS_FOUND =     18;
	public static final int NO_COUPONS_FOUND =          20;
	public static final int NO_COUPON_IMAGE_FOUND =     29;
	public static final int NO_GAMES_FOUND =            76;
	public static final int NO_GEO_MATCHES_FOR_NOTIFICATIONS = 66;
	public static final int NO_GEO_MATCH_FOR_STORES =  15;
	public static final int NO_IMAGE =                  35;
	public static final int NO_IMAGES_GIVEN =          24;
	public static final int NO_PRODUCTS_FOUND =         23;
	public static final int NO_NETWORK_CONNECTION =    -1;
	public static final int ORDER_ALREADY_CANCELED =    42;
	public static final int ORDER_ALREADY_COMPLETED =   33;
	public static final int ORDER_IS_EMPTY =            34;
	public static final int PASSWORD_MISMATCH =         28;
	public static final int SUCCESS =                   0;
	public static final int TIMEOUT_RESPONSE =         -2;
	public static final int UNKNOWN_ERROR =             2;
	public static final int UNSUPPORTED_MESSAGE_TYPE =  49;
	public static final int USER_ALREADY_CHECKED_IN =   74;
	public static final int USER_MUST_BE_SET =          61;
	public static final int USER_SUSPENDED =            69;
	public static final int USER_NOT_FOUND =             86;
	
    /**
     * Defaults to 0, so a Status built with the empty constructor reads as SUCCESS until it is
     * set.
     */
    private int statusType;
    private String message;
    
    public Status(){

    }

    public Status(JSONObject jStatus) throws JSONException {
    	// First tries the flat form {"statusType":0,"message":"OK"}; if either key is missing, it
    	// reads the nested form {"status":{"statusType":0,"message":"OK"}}. Because the fallback
    	// sets both fields again, a flat statusType with no message is replaced by the nested
    	// values. If the nested object is absent too, the JSONException propagates.
    	try{
            setStatusType(jStatus.getInt("statusType"));
            message = jStatus.getString("message");
    	}
    	catch(JSONException e){
            setStatusType(jStatus.getJSONObject("status").getInt("statusType"));
            message = jStatus.getJSONObject("status").getString("message");
    	}
    }

    public int getStatusType() {
        return statusType;
    }

    public void setStatusType(int statusType) {
        this.statusType = statusType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Example output: "Status:statusType=0|message=OK".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Status:");
        sb.append("statusType=" + statusType);
        sb.append("|message=" + message);
        return sb.toString();
    }

	/**
	 * Reads statusType then message, the order writeToParcel writes them in.
	 */
	private Status(Parcel source) {
		super();
		statusType = source.readInt();
		message = source.readString();
	}
	
	public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>(){

		@Override
		public Status createFromParcel(Parcel source) {
			return new Status(source);
		}

		@Override
		public Status[] newArray(int size) {
			return new Status[size];
		}
		
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(statusType);
		dest.writeString(message);
	}
	
}
