/*
 * Receives network-management interface callbacks and updates HotspotController's static state.
 * Only interfaceAdded and interfaceRemoved have bodies, and the other callbacks ignore their
 * events. An added or removed hotspot interface sets or clears hotspotRunning, and mobile-type
 * interfaces set or reset startTime. An unexpected loss of the hotspot interface stops the hotspot
 * through ApiClientThread, and a lost upstream interface advances the NAT step sequence.
 */
package com.tallalio;

import android.net.INetworkManagementEventObserver;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

final class InterfaceEventObserver extends INetworkManagementEventObserver.Stub {
	public final void interfaceStatusChanged(String iface, boolean up) {
	}

	public final void interfaceLinkStateChanged(String iface, boolean up) {
	}

	public final void interfaceAdded(String iface) {
		// The "__" marker limits the record to the first interface added while starting. For
		// example, "wlan0" becomes "wlan0__ap0", and later additions fail the contains check.
		if (HotspotController.starting && !HotspotController.tetherIfaces.contains("__")) {
			HotspotController.tetherIfaces += ("__" + iface);
		}

		if (iface.equals(HotspotController.hotspotInterface)) {
			// When the hotspot and Wi-Fi client share an interface and Wi-Fi is on or turning on,
			// the interface that appeared is the client, so it does not count as a running
			// hotspot.
			if ((HotspotController.hotspotInterface.equals(HotspotController.wifiInterface)) &&
					(HotspotController.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ||
							HotspotController.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
				return;
			} else {
				HotspotController.hotspotRunning = true;
			}
		}

		// Matching is by substring against the mobile prefixes, so any interface name containing
		// one counts.
		if (iface.contains(HotspotController.pppPrefix) || iface.contains(HotspotController.rmnetPrefix) || iface.contains(HotspotController.pdpPrefix)) {
			HotspotController.startTime = SystemClock.uptimeMillis();
		}
	}

	public final void interfaceRemoved(String iface) {
		if (iface.equals(HotspotController.hotspotInterface)) {
			// Stops the hotspot only when it was running, no cleanup is under way, and the API
			// client exists. This keeps an intentional stop from triggering a second stop.
			if (HotspotController.hotspotRunning && !HotspotController.cleaningUp && ApiClientThread.instance != null) {
				ApiClientThread.stopHotspot();
			}
			HotspotController.hotspotRunning = false;
		} else if (iface.equals(HotspotController.upstreamInterface) && ApiClientThread.instance != null && ApiClientThread.instance.hotspot.natEnabled) {
			ApiClientThread.instance.hotspot.scheduleNextStep();
		}
		
		if (iface.contains(HotspotController.pppPrefix) || iface.contains(HotspotController.rmnetPrefix) || iface.contains(HotspotController.pdpPrefix)) {
			HotspotController.startTime = 0;
		}
	}

	public final void limitReached(String limit, String iface) {
	}

	public final void addressUpdated(String iface, LinkAddress address) {
	}

	public final void addressRemoved(String iface, LinkAddress address) {
	}

	public final void interfaceClassDataActivityChanged(int transportType, boolean active, long tsNanos, int uid) {
	}

	public final void interfaceDnsServerInfo(String iface, long lifetime, String[] servers) {
	}

	public final void routeUpdated(RouteInfo route) {
	}

	public final void routeRemoved(RouteInfo route) {
	}
}
