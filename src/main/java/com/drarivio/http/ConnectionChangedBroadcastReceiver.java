/*
 * Each received broadcast stores the delivered Context in DrarivioHttp, then asks DrarivioHttp to
 * refresh its proxy settings.
 */
package com.drarivio.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DrarivioHttp.setContext(context);
		DrarivioHttp.updateProxySettings();
	}
	
}
