/*
 * One worker thread with its own looper runs the starts in arrival order: onStartCommand wraps
 * each intent and its start id in a message, and the handler calls onHandleIntent and then
 * stopSelf with that id. onCreate must run before any start, as it builds the thread and handler
 * that onStartCommand and clearQue use.
 */
package com.drarivio.base.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * The contract of android.app.IntentService: each start is queued and handed to
 * {@link #onHandleIntent(Intent)} on one worker thread, one at a time, and the service stops
 * itself when the queue is empty. It adds {@link #clearQue()}, which drops the starts still
 * queued.
 */
public abstract class IntentService extends Service {

	private final String mName;
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Intent) msg.obj);
			// Stops only when this was the latest start.
			stopSelf(msg.arg1);
		}
	}

	/**
	 * @param name names the worker thread, for debugging.
	 */
	public IntentService(String name) {
		super();
		mName = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// One thread per service instance, ended by onDestroy.
		HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Message msg = mServiceHandler.obtainMessage();
		// The start id rides in arg1 so stopSelf(startId) stops the service only when no newer
		// start has arrived; with starts 1 and 2 queued, finishing 1 leaves it running for 2.
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
		// After the process is killed, the system does not recreate the service to redeliver
		// starts it already handed over.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Quitting the looper discards messages still queued and lets the worker thread end once
		// the current onHandleIntent returns.
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Drops every start still waiting in the queue; the one being handled runs to its end. The
	 * service is then stopped, as the dropped starts will never stop it.
	 */
	protected void clearQue() {
		// Every start message comes from obtainMessage() with what 0, so this removes exactly the
		// queued starts. With start 1 running and 2 and 3 waiting, 2 and 3 are dropped, and
		// stopSelf() without an id stops the service though 3 was the latest start.
		mServiceHandler.removeMessages(0);
		stopSelf();
	}

	/**
	 * Called on the worker thread with the intent of one start.
	 */
	protected abstract void onHandleIntent(Intent intent);
}
