/*
 * Background thread that reports hotspot details to the server's postw script through
 * AppUtils.fetchRawHttp. The query string carries the pending hashTag, carrier name, the service's
 * maximum speed, SDK level, device model, recorded tether interfaces and app version code. A reply
 * of exactly "recommend" shows a choice dialog once, remembered by the "recommended" boolean pref.
 * Any exception, such as a missing service instance, ends the thread quietly.
 */
package com.tallalio;

import android.os.Build;

import java.net.URLEncoder;

final class PostStatsThread extends Thread {
	final HotspotController controller;
	
	PostStatsThread(HotspotController aController) {
		controller = aController;
	}
	
	public final void run() {
		try {
			String url = "/tallalio/" + AppUtils.productName + "/postw" + ApiClientThread.scriptExtension + "?hashTag=" + HotspotController.pendingInfo;
			String carrier = HotspotController.telephonyManager.getNetworkOperatorName();
			// The operator name may be null, in which case the carrier parameter is left out.
			if (carrier != null) {
				url += "&carrier=" + URLEncoder.encode(carrier, "utf-8");
			}
			
			url += "&speed=" + MyService.instance.maxSpeed;
			url += "&osVersion=" + String.valueOf(Build.VERSION.SDK_INT);
			url += "&model=" + URLEncoder.encode(Build.MODEL, "utf-8");
			// The parameter name is assembled around HotspotController.apUpper, and the recorded
			// interfaces are URL-encoded because they contain "__" separators.
			url += "&iface" + HotspotController.apUpper + "Stock=" + URLEncoder.encode(HotspotController.tetherIfaces, "utf-8");
			String content = AppUtils.fetchRawHttp(url + "&versionCode=" + String.valueOf(AppUtils.versionCode));
			if (content.equals("recommend") && !AppUtils.getBoolPref("recommended")) {
				AppUtils.setBoolPref("recommended", true);
				// showChoiceDialog silently drops this if another dialog is pending or the
				// settings screen is closed, but the pref is already set, so the dialog will not
				// be offered again.
				AppUtils.showChoiceDialog("We hope you like PdaNet. Would you like to support us by recommending it on your social network? (This message only shows once.)", "http://hotspot.example/?src=r", "Yes, let me recommend TallaLio", "No, I don't recommend TallaLio");
			}
			
		} catch (Exception exc) {
		}			
	}
}
