/*
 * Reports network connectivity. isOnline scans all networks on a background thread and caches the
 * result in static fields. getReachability grades the link as none, wifi or another network. Only
 * the first check waits for its thread. Later calls start a new check only after the previous
 * thread has terminated, and they return the cached value at once, so the result can lag one check
 * behind.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Reachability {

	private static Thread s_currentThread = null;
	/**
	 * Starts as true, and that is what a call returns if it does not wait for a result.
	 */
	private static boolean s_isOnline = true;
	private static boolean s_firstTime = true;

	public static boolean isOnline() {
	
		// While a check thread is still running, the call starts nothing and returns the cached
		// value.
		if ( s_currentThread == null || s_currentThread.getState() == Thread.State.TERMINATED ) {
			
			s_currentThread = new Thread(new Runnable() {
				public void run() {
					ConnectivityManager cm = (ConnectivityManager) MortarApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					if ( cm == null ) {
						s_isOnline = false;
						return;
					}
					
					NetworkInfo[] netInfo = cm.getAllNetworkInfo();
					if ( netInfo == null ) {
						s_isOnline = false;
						return;
					}
					
					boolean found = false;
					for (int i = 0; i < netInfo.length && !found; i++) {
						if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
							found = true;
						}
					}
					
					s_isOnline = found;
				}
			});
			
			s_currentThread.start();
			
			// If the join is interrupted, s_firstTime stays true, so the next call that starts a
			// thread waits for it again.
			if ( s_firstTime ) {
				try {
					s_currentThread.join();
					s_firstTime = false;
				}
				catch ( InterruptedException e ) {}
			}
			
		}
		
		return s_isOnline;
	}
	
	// Returns 0 = not reachable, 1 = wifi, 2 = reachable by another network
	public static int getReachability() {
		ConnectivityManager cm = (ConnectivityManager) MortarApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( cm == null ) {
			return 0;
		}
		
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ( wifiInfo == null ) {
			// When the device reports no wifi network, the answer falls back to isOnline, giving 2
			// or 0.
			return (isOnline() ? 2 : 0);
		}

		if ( wifiInfo.isConnected() ) {
			return 1;
		}
		
		return (isOnline() ? 2 : 0);
	}
}
