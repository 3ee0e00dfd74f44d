/*
 * Reports connectivity through the system ConnectivityManager: whether any network is connected,
 * whether Wi-Fi is connected, and a display name for a connected network. Each method fetches the
 * service again from the given Context, and the methods share no state. A missing service or a
 * null network list is treated as no connection.
 */
package jjyy.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jjyy.android.R;

public class NetworkDetection {
	public static boolean isNetworkAvailable(Context context) {
		boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return ret;
		}
		NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
		if (networkInfo == null) {
			return ret;
		}
		// Scans from the first entry and returns on the first connected network, so an empty array
		// falls through to false.
		for (int i = 0; i < networkInfo.length; i++) {
			if (networkInfo[i].isConnected()) {
				return true;
			}
		}
		return ret;
	}

	public static boolean isWifiNetworkAvailable(Context context) {
		boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return ret;
		NetworkInfo wifiNet = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNet != null && wifiNet.isConnected()) {
			return true;
		}
		return ret;
	}

	public static String getNetworkName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return context.getResources().getString(R.string.no_network_check);
		NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
		if (networkInfo == null) {
			return context.getResources().getString(R.string.no_network_check);
		}
		// Scans from the last entry backwards, so when several networks are connected the one
		// named is the last in array order, not the first one that isNetworkAvailable finds.
		for (int i = networkInfo.length - 1; i >= 0; i--) {
			if (networkInfo[i].isConnected()) {
				// The name is the type name and the subtype name joined by one space; an empty
				// subtype name leaves a trailing space.
				return networkInfo[i].getTypeName() + " "
						+ networkInfo[i].getSubtypeName();
			}
		}
		// The same localized string is returned for a missing service, a null list and no
		// connected network.
		return context.getResources().getString(R.string.no_network_check);
	}
}
