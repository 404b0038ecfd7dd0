/*
 * Keeps one process-wide instance that asks Android's LocationManager for fixes on a Handler,
 * caches the newest fix in a static field and passes every listener callback on to registered
 * LocationListeners. In repeated mode, getRepeatingLocation requests updates from the best enabled
 * provider and posts a timeout; the first fix or the timeout, whichever comes first, stops the
 * request and posts the next one after mUpdateFrequency. One-shot mode runs the same steps once
 * and does not post another request. startWatching and stopWatching count callers and tear the
 * instance down when the count reaches zero. initSelf must run, through startWatching or
 * updateLocation, before the LocationManager is used.
 */
package com.drarivio.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;

public class BigBrother {
    /**
     * volatile is what makes the double-checked locking in getInstance work; killSelf sets this
     * back to null, so the next getInstance builds a fresh instance.
     */
    private static volatile BigBrother sBigBrother = null;
	/**
	 * Static, so the static getters can read it without an instance, and it keeps its value after
	 * killSelf.
	 */
	private static Location sLastKnownLocation;
	/**
	 * Static count of startWatching calls minus stopWatching calls; it survives killSelf.
	 */
	private static int mWatchers = 0;
	private static final String TAG = BigBrother.class.getSimpleName();
	private Criteria mCriteria;
	private String mBestProvider;
	private LocationManager mLM;
	private HashSet<LocationListener> mLocationListeners;
	
	/**
	 * How long a request may wait for a fix before the canceler falls back to the provider's last
	 * known location (30 s).
	 */
	private long mUpdateTimeout = 30000;//milliseconds
	/**
	 * Delay between the end of one repeated request and the start of the next (5 min).
	 */
	private long mUpdateFrequency = 300000;//milliseconds
	
	/**
	 * Lets startSelf post the polling runnable only once per instance, however many times
	 * startWatching is called.
	 */
	private boolean isWatching = false;
	
	/**
	 * new Handler() binds to the Looper of the thread that builds the instance, so the first
	 * getInstance call must come from a thread that has a Looper.
	 */
	private Handler mHandler;
	
	private boolean mDebugging = false;

	

	private BigBrother(){
		setDefaultCriteria();
		mHandler = new Handler();
		mLocationListeners = new HashSet<LocationListener>();
	}
	
	public synchronized int getWatchers(){
		return mWatchers;
	}
	
	private synchronized void setWatchers(int number){
		mWatchers = number;
	}
	
	public synchronized static void addLocationListener(LocationListener listener){
		getInstance().mLocationListeners.add(listener);
	}
	
	public synchronized static void removeLocationListener(LocationListener listener){
		getInstance().mLocationListeners.remove(listener);
	}
	
	private LocationListener mRepeatedLocationListener =
		new LocationListener(){
			
			@Override
			public void onLocationChanged(Location location) {
				if(mDebugging && (location != null)) Log.w(TAG, String.format("%s knows where you are,  lat:%s long:%s", TAG, location.getLatitude(), location.getLongitude()));
				// Unregistering after the first fix means each cycle delivers one location.
				mLM.removeUpdates(this);
				
				sLastKnownLocation   = location;
				// Without this, the pending timeout would also post getRepeatingLocation, and two
				// polling loops would run side by side.
				mHandler.removeCallbacks(getLastLocationRepeatingCanceler);
				mHandler.postDelayed(getRepeatingLocation, mUpdateFrequency);
				// A copy is iterated so a listener can add or remove itself inside its callback
				// without a ConcurrentModificationException.
				Iterator<LocationListener> it = new HashSet<LocationListener>(mLocationListeners).iterator();
				while(it.hasNext()){
					LocationListener listener = it.next();
					listener.onLocationChanged(location);
				}
				
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Iterator<LocationListener> it = mLocationListeners.iterator();
				while(it.hasNext()){
					LocationListener listener = it.next();
					listener.onStatusChanged(provider, status, extras);
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				Iterator<LocationListener> it = mLocationListeners.iterator();
				while(it.hasNext()){
					LocationListener listener = it.next();
					listener.onProviderEnabled(provider);
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				Iterator<LocationListener> it = mLocationListeners.iterator();
				while(it.hasNext()){
					LocationListener listener = it.next();
					listener.onProviderDisabled(provider);
				}
			}
			
		
		};
		
	private Runnable getLastLocationRepeatingCanceler = new Runnable(){
		
		@Override
		public void run() {
			mLM.removeUpdates(mRepeatedLocationListener);
			// Fallback when no fix arrived in time; the result can be null.
			sLastKnownLocation = mLM.getLastKnownLocation(mBestProvider);
			mHandler.postDelayed(getRepeatingLocation, mUpdateFrequency);
			
		}
	};
	
	private Runnable getRepeatingLocation = new Runnable(){
		private void getLocation(){
			if (mLM == null) return;
			// enabledOnly is true, so the provider can change from cycle to cycle; when it is
			// null, neither a request nor a timeout is posted and the cycle ends here.
			mBestProvider = mLM.getBestProvider(mCriteria, true);
			if (mBestProvider != null) {
				try{
					// A minimum time and distance of 0 ask for updates as often as the provider
					// gives them; the listener stops them after the first one.
					mLM.requestLocationUpdates(mBestProvider, 0, 0, mRepeatedLocationListener);
					mHandler.postDelayed(getLastLocationRepeatingCanceler, mUpdateTimeout);
				}catch(Exception e){
					
				}
			}
		}

		@Override
			public void run(){
				getLocation();
			
			}
	};
	
	/**
	 * One-shot timeout: it stops the request and takes the last known location, but posts nothing
	 * further.
	 */
	private Runnable getLastLocationOnceCanceler = new Runnable(){
		
		@Override
		public void run() {
			mLM.removeUpdates(mLocationOnceListener);
			sLastKnownLocation = mLM.getLastKnownLocation(mBestProvider);
			
		}
	};
	
	private Runnable getLocationOnce = new Runnable(){
		private void getLocation(){
			if (mLM == null) return;
			mBestProvider = mLM.getBestProvider(mCriteria, true);
			if (mBestProvider != null) {
				try{
					mLM.requestLocationUpdates(mBestProvider, 0, 0, mLocationOnceListener);
					mHandler.postDelayed(getLastLocationOnceCanceler, mUpdateTimeout);
				}catch(Exception e){
					
				}
			}
		}

		@Override
			public void run(){
				getLocation();
			
			}
	};
	
	/**
	 * Same as the repeated listener, except that it cancels the one-shot timeout and never posts
	 * another request.
	 */
	private LocationListener mLocationOnceListener =
		new LocationListener(){
			
			@Override
			public void onLocationChanged(Location location) {
				if(mDebugging&&(location != null)) Log.w(TAG, String.format("%s knows where you are,  lat:%s long:%s", TAG, 
				location.getLatitude(), location.getLongitude()));
				mLM.removeUpdates(this);
				sLastKnownLocation = location;
				mHandler.removeCallbacks(getLastLocationOnceCanceler);
				Iterator<LocationListener> it = new HashSet<LocationListener>(mLocationListeners).iterator();
				while(it.hasNext()){
					LocationListener listener = it.next();
					listener.onLocationChanged(location);
				}
				
			}

			@Override
			public void onProviderDisabled(String provider) {
				Iterator<LocationListener> it = mLocationListeners.iterator();
				while(it.hasNext()){
					LocationListener listener = it.next();
					listener.onProviderDisabled(provider);
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				Iterator<LocationListener> it = mLocationListeners.iterator();
				while(it.hasNext()){
					LocationListener listener = it.next();
					listener.onProviderEnabled(provider);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				Iterator<LocationListener> it = mLocationListeners.iterator();
				while(it.hasNext()){
					LocationListener listener = it.next();
					listener.onStatusChanged(provider, status, extras);
				}
			}
		};
		
		
	/**
	 * Aids in ref counting.
	 * 
	 */
	
	public static void startWatching(Context context){
		// The count rises on every call, even when already watching, so each startWatching needs a
		// matching stopWatching.
		getInstance().startSelf(context);
		int watchers = getInstance().getWatchers();
		watchers += 1;
		getInstance().setWatchers(watchers);
	}
	
	public static void updateLocation(Context context){
		// Works without startWatching and leaves the watcher count unchanged.
		getInstance().getLocationNoUpdates(context);
	}
	
	public static String getBestProvider(){
		return getInstance().mBestProvider;
	}
	
	public static Location getLocation(){
		return sLastKnownLocation;
	}
	
	/**
	 * Return latitude as a string for easy parsing
	 * and shortens to 16 chars
	 * @return latitude as string or null if unavailable
	 */
	public static String getLat(){
		String l = null;
		if (sLastKnownLocation != null) {
			l =  String.valueOf(sLastKnownLocation.getLatitude());
			// Truncates instead of rounding: a 17-character value such as 37.42199833333333 keeps
			// its first 16 characters.
			if ((l != null) && (l.length() > 16)) l = l.substring(0, 16);
		}
		return l;
	}
	
	/**
	 * Return longitude as a string for easy parsing
	 * and shortens to 16 chars
	 * @return longitude as string or null if unavailable
	 */
	public static String getLong(){
		String l = null;
		if (sLastKnownLocation != null) {
			l =  String.valueOf(sLastKnownLocation.getLongitude());
			if ((l != null) && (l.length() > 16)) l = l.substring(0, 16);
		}
		return l;
	}
	
	
	public static int getSpeedInMPH(){
		// -1 means there is no location or the fix carries no speed.
		int speed = -1;
		if((sLastKnownLocation != null) && sLastKnownLocation.hasSpeed()){
			float speedInMetersPerSecond = sLastKnownLocation.getSpeed();
			// Converts m/s to mph; 10 m/s gives 22.369, and the int cast drops the fraction,
			// giving 22.
			speed = (int)(speedInMetersPerSecond*2.23693629f);
		} 
		return speed;
		
	}
	
	//Reference counting: stops watching once no watchers remain
	public static void stopWatching(){
		// Does nothing when there is no instance, so stopping never creates one.
		if(sBigBrother != null){
			int watchers = getInstance().getWatchers();
			watchers -= 1;
			getInstance().setWatchers(watchers);
			// Two starts and one stop leave a count of 1 and polling goes on; the second stop
			// brings it to 0 and tears down.
			if(getInstance().getWatchers() <= 0)
				getInstance().killSelf();
			}
	}
	
	public static void setDebugging(boolean debugging){
		// Ignored when no instance exists yet, and lost when killSelf drops the instance.
		if(sBigBrother != null) getInstance().mDebugging = debugging;
	}
	
	private void getLocationNoUpdates(Context context){
		getInstance().initSelf(context);
		getInstance().mHandler.post(getLocationOnce);
	}
	
	private void setDefaultCriteria(){
		mCriteria = createDefaultCriteria();
	}
	
	/**
	 * Public and static so callers can start from these defaults, change them and pass the result
	 * to setCriteria.
	 */
	public static Criteria createDefaultCriteria() {
		Criteria defaultCriteria = new Criteria();
		defaultCriteria.setAccuracy(Criteria.ACCURACY_MEDIUM);	
		defaultCriteria.setAltitudeRequired(false);
		defaultCriteria.setBearingRequired(false);
		defaultCriteria.setCostAllowed(true);
		defaultCriteria.setPowerRequirement(Criteria.POWER_LOW);
		defaultCriteria.setSpeedRequired(false);
		return defaultCriteria;
	}
	
	/**
	 * This is a double checked locking singleton.
	 */
	public static BigBrother getInstance(){
		// The unlocked check skips synchronization once the instance exists; the check inside the
		// lock stops two threads from both constructing it.
		if(sBigBrother == null){
			synchronized(BigBrother.class){
				if(sBigBrother == null)
					sBigBrother = new BigBrother();
			}
		}
		return sBigBrother;
	}
	
	private void startSelf(Context context) {
		if(!isWatching){
			if(mDebugging) Log.w(TAG, "BigBrother is watching you! o.O");
			isWatching = true;
			initSelf(context);
			mHandler.post(getRepeatingLocation);
		}
	}

	
	public void initSelf(Context context){
		// The LocationManager is fetched only once per instance; later calls ignore context here.
		if (mLM == null) mLM =  (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		mBestProvider = mLM.getBestProvider(mCriteria, true);
		if (mBestProvider != null) {
			try{
				// Fills the cache so getLocation has a value before the first fix; an exception is
				// logged and leaves the cached value as it was.
				sLastKnownLocation = mLM.getLastKnownLocation(mBestProvider);
			}catch(Exception e){
				Log.e(TAG, e.toString(), e);
			}
		} 
	}
	
	private void killSelf() {
		if(mDebugging) Log.w(TAG, "BigBrother is going to sleep.");
		// Cancels pending repeated work and the active request, then drops the listeners and the
		// instance; the next getInstance starts with default criteria and timings.
		mHandler.removeCallbacks(getLastLocationRepeatingCanceler);
		mHandler.removeCallbacks(getRepeatingLocation);
		mLM.removeUpdates(mRepeatedLocationListener);
		mLocationListeners.clear();
		sBigBrother = null;
	}
	
	/**
	 * Sets the criteria used to pick the provider on the next location request.
	 * 
	 * @param criteria
	 */
	public void setCriteria(Criteria criteria){
		// Takes effect at the next getBestProvider call, which happens at the start of each
		// request.
		mCriteria = criteria;
	}
	
	/**
	 * Sets the delay between repeated location requests.
	 * 
	 * @param milliseconds
	 */
	public void setUpdateFrequency(long milliseconds){
		mUpdateFrequency = milliseconds;
	}
	
	public boolean GPSAvailable(){
		// Throws until initSelf has obtained the LocationManager.
		if(mLM == null) throw new IllegalStateException("must initialize first");
		return mLM.getProvider(LocationManager.GPS_PROVIDER) != null;
	}
	
	public boolean GPSEnabled() {
		// Reports false when the device has no GPS provider at all.
		return GPSAvailable() ? mLM.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
	}
	
	/**
	 * Sets how long to wait for a location update before falling back to the last known location.
	 * @param milliseconds
	 */
	public void setUpdateTimeout(long milliseconds){
		mUpdateTimeout = milliseconds;
	}
		
}
