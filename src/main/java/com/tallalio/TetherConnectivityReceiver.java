/*
 * Connectivity broadcast receiver tied to a HotspotController. While the controller's
 * wifiReceiverRegistered flag is set, a mobile DUN network that is connected or connecting makes
 * it release the DUN network feature and request another feature. Both feature names are assembled
 * from HotspotController strings.
 */
package com.tallalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class TetherConnectivityReceiver extends BroadcastReceiver {
	final HotspotController controller;

	TetherConnectivityReceiver(HotspotController aController) {
		controller = aController;
	}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && controller.wifiReceiverRegistered) {
			// Broadcasts without the network-info extra give null and are skipped.
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE_DUN && info.isConnectedOrConnecting()) {
				// Network type 0 is ConnectivityManager.TYPE_MOBILE.
				HotspotController.connectivityManager.stopUsingNetworkFeature(0, HotspotController.enableLower + "DUN");
				HotspotController.connectivityManager.startUsingNetworkFeature(0, HotspotController.enableLower + "H" + HotspotController.ipUpper + "RI");
			}
		}
	}
}
