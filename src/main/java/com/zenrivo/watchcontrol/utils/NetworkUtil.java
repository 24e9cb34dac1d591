/*
 * Reports connectivity state from the system ConnectivityManager and the default Bluetooth
 * adapter, without any listeners or cached state.
 */
package com.zenrivo.watchcontrol.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static boolean isWifiConnect(Context context) {
		boolean bConnectStatus = true;

		ConnectivityManager localConnectivityManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo localNetworkInfo = localConnectivityManager
				.getActiveNetworkInfo();

		// The do-while(false) runs once. The result is true only when an active network exists and
		// its type is Wi-Fi; isConnected is not checked here.
		do {
			if (localNetworkInfo == null
					|| localNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				bConnectStatus = false;
				break;
			}
		} while (false);

		return bConnectStatus;
	}
	
	public static boolean isBTConnect() {
		boolean isBTConnected = false;
		
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		// Reports whether the radio is on or turning on, not whether any device is connected.
		// Devices without an adapter give false.
		isBTConnected =  mAdapter != null && (mAdapter.getState() == BluetoothAdapter.STATE_ON || mAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON);
		return isBTConnected;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager localConnectivityManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo localNetworkInfo = localConnectivityManager
				.getActiveNetworkInfo();

		// Having no active network means false; otherwise the result is the network's own
		// isConnected state.
		return (localNetworkInfo != null) ? localNetworkInfo.isConnected()
				: false;
	}
}
