/*
 * Static helpers that start, stop or restart QueryService through the application context held in
 * KdcApplication.mContext.
 */
package net.fenrerel.kdc.query;

import android.content.Intent;
import android.util.Log;

import net.fenrerel.kdc.KdcApplication;

public class QueryServiceManager {
	
	public static void startService() {
		Intent intent = new Intent(KdcApplication.mContext, QueryService.class);
		KdcApplication.mContext.startService(intent);
		Log.v("KDC.Log", "query service start");
	}
	
	public static void stopService() {
		Intent intent = new Intent(KdcApplication.mContext, QueryService.class);
		KdcApplication.mContext.stopService(intent);
		Log.v("KDC.Log", "query service stop");
	}
	
	/**
	 * Stopping first makes the service cancel its timer, so the new start schedules a fresh one
	 * beginning 3 seconds later.
	 */
	public static void restartService() {
		stopService();
		startService();
		Log.v("KDC.Log", "query service restart");
	}
	
}
