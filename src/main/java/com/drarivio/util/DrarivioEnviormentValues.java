/*
 * Turns the environment number chosen in the app settings into the protocol, host and port used to
 * reach the server. Every getter indexes three parallel arrays with
 * ApplicationSettingsActivity.getEnviromentNumber, so a number outside 0 to 6 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.drarivio.util;

import android.content.Context;

import com.drarivio.base.activities.ApplicationSettingsActivity;

public class DrarivioEnviormentValues
{

	
	// Indexed by environment number; keep protocols, server_hosts and server_ports in the same order
	
	private static String[] protocols =  {"http", "https", "https", "https", "https", "https", "https"};
	private static String[] server_hosts =  {"sandbox.example", "sandbox.example", "sandbox.example", "production.example", "production.example", "sandbox.example", "203.0.113.10"};
	private static String[] server_ports =  {"8080", "", "7443", "443", "", "6443", ""};
	
	public static String getServerHost(Context context){
		return server_hosts[ApplicationSettingsActivity.getEnviromentNumber(context)]; 
	}
	
	public static String getServerPort(Context context){
		return server_ports[ApplicationSettingsActivity.getEnviromentNumber(context)];
	}
	
	public static String getProtocol(Context context){
		return protocols[ApplicationSettingsActivity.getEnviromentNumber(context)];
	}
	
	public static String getAuthority(Context context){
		String fullAuthority = "";
		
		// An empty port means the host alone: environment 0 yields the host followed by :8080, and
		// environment 1 yields just the host.
		if(!"".equals(server_ports[ApplicationSettingsActivity.getEnviromentNumber(context)]))
		{
			String portColon = ":";
			portColon += server_ports[ApplicationSettingsActivity.getEnviromentNumber(context)];
			fullAuthority = server_hosts[ApplicationSettingsActivity.getEnviromentNumber(context)] + portColon;
		}else{
			fullAuthority = server_hosts[ApplicationSettingsActivity.getEnviromentNumber(context)];

		}
		
		return fullAuthority;
	}
}
