/*
 * Sets up geofence notifications on device boot and from registerGeoFence callers.
 */
package com.drarivio.rewardslibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarivio.base.services.GeoFence;
import com.drarivio.base.services.DrarivioBusinessService;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG_CHECK_IN = FragmentCheckIn.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		registerGeoFence(context, null);
	}
	
	/**
	 * Configures the shared GeoFence instance with the home activity, icon and check-in action,
	 * then asks the service for locations with a payload that selects geo-notification-only
	 * locations.
	 */
	public void registerGeoFence(Context c, ApplicationRewards application) {
		GeoFence.getInstance(c).setNotificationActivity(ActivityHome.class);
		GeoFence.getInstance(c).setNotificationIcon(R.drawable.ic_launcher);
		GeoFence.getInstance(c).setCheckinAction(TAG_CHECK_IN);
		
		Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_LOCATIONS", c, null);
		i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", "checkInOnly,false;geoNotificationOnly,true");
 		c.startService(i);
	}
}
