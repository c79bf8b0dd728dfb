/*
 * Background thread that sends one key:value log line, with the pending hashTag and device model,
 * to the server's rl script through the backup host. It ignores the reply and any error.
 */
package com.tallalio;

import android.os.Build;

import java.net.URLEncoder;

final class ReportThread extends Thread {
	private final String reportKey;
	private final String reportValue;
	
	ReportThread(String key, String value) {
		reportKey = key;
		reportValue = value;
	}
	
	public final void run() {
		try {
			String url = "/tallalio/" + AppUtils.productName + "/rl" + ApiClientThread.scriptExtension + "?hashTag=" + HotspotController.pendingInfo;
			url += "&model=" + URLEncoder.encode(Build.MODEL, "utf-8");
			// Key and value are joined before encoding, so the colon arrives encoded as %3A.
			url += "&l=" + URLEncoder.encode(reportKey + ":" + reportValue, "utf-8");
			AppUtils.fetchViaBackupHost(url);
		} catch (Exception exc) {
		}		
	}
}
