/*
 * Runnable that advances the controller's start or stop step sequence after a Wi-Fi event. For the
 * idle and enable-Wi-Fi events, it waits two seconds once for Wi-Fi to report enabled. If Wi-Fi is
 * still not enabled, it ends the start or stop with an error instead of advancing.
 */
package com.tallalio;

import android.net.wifi.WifiManager;

final class WifiEnableCheckTask implements Runnable {
	final HotspotController controller;
	private final char wifiEvent;
	
	WifiEnableCheckTask(HotspotController aController, char aWifiEvent) {
		controller = aController;
		wifiEvent = aWifiEvent;
	}
	
	public final void run() {
		// With no step in progress the event is stale and ignored.
		if (controller.currentStep != null) {
			if ((wifiEvent == controller.stepWifiIdle || wifiEvent == controller.stepEnableWifi) && HotspotController.wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				try {
					// Blocks whatever thread runs this task for the two seconds.
					Thread.sleep(2000);
				} catch (Exception ignored) {}
				
				if (HotspotController.wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
					if (wifiEvent == controller.stepWifiIdle) {
						controller.onStartDone("Fail to turn on Wifi");
					} else {
						controller.onStopDone("Fail to turn on Wifi");
					}
					return;
				}
			}

			// A stopIndex of -1 means a start is in progress, so the start index advances.
			// Otherwise the stop index advances.
			if (controller.stopIndex == -1) {
				controller.startIndex++;
			} else {
				controller.stopIndex++;
			}
			controller.runNextStep();			
		}
	}
}
