/*
 * Handles incoming broadcasts by matching the suffix of the intent action and updating static
 * state shared with AppUtils, MyService, HotspotController and the settings screen.
 * AppUtils.appContext holds this call's context only while onReceive runs: it is set before
 * AppUtils.init() and cleared in the finally block even when a handler throws. Any exception is
 * swallowed, so a malformed broadcast just ends handling.
 */
package com.tallalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FoxcastReceiver extends BroadcastReceiver {
	public static Thread sessionThread = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtils.appContext = context;
		try {
			AppUtils.init();
			String action = intent.getAction();
	
			// Example: verCode "12" with versionCode 12 sets mode to 1 before starting MyService,
			// so a repeated broadcast finds mode non-zero and does not start it again; a
			// non-numeric verCode is caught and ignored.
			if (AppUtils.pdanetAllowed && action.endsWith(".action1")) {
				AppUtils.setBoolPref("clientInstalled5", true);
	
				if (MyService.mode == 0) {
					// start the service only when the sender reports a matching version code
					String verCodeText = intent.getStringExtra("verCode");
					if (verCodeText != null) {
						try {
							int otherVerCode = Integer.valueOf(verCodeText).intValue();
							if (otherVerCode == AppUtils.versionCode) {
								MyService.mode = 1;
								context.startService(new Intent(context, MyService.class));
							}
						} catch (Exception ex) {
						}
					}
				}
			}
	
			if (AppUtils.productName.equals("TallaLio")) {
				if ((action.endsWith(".action3"))) {
					String param1 = intent.getStringExtra("param1");
					String param1Out;
					// The "new" extra chooses which decoder runs; a null or empty result is
					// dropped, otherwise it is appended to the log and passed to the hotspot
					// handler.
					if (intent.getStringExtra("new") != null) {
						param1Out = AppUtils.shiftString(param1, false);
					} else {
						param1Out = AesDecryptor.decrypt("Wifi", param1);
					}
					if (param1Out != null && param1Out.length() > 0) {
						HotspotController.logBuffer += param1Out + "\n";
						if (ApiClientThread.instance != null) {
							ApiClientThread.instance.hotspot.handleDhcpMessage(param1Out);
						}
					}
				} else if ((action.endsWith(".action4"))) {
					// no action
				} else if (action.endsWith(".action20")) {
					String param1 = intent.getStringExtra("param1");
					String hashCode = intent.getStringExtra("hashCode");
					if (AppUtils.isFresh(hashCode)) {
						AppUtils.showMessage(param1);
					}
				}
			}
	
			if (action.endsWith(".action5")) {
				if (AppUtils.getInstalledVersionCode("com.tallalio.key", 0) != 0) {
					String hashCode = intent.getStringExtra("hashCode");
					int level = intent.getIntExtra("level", 0);
					if (AppUtils.isTimestampWithin(hashCode, 20)) {
						// purchaseState is set before level is read; levels 40 and 30 only adjust
						// checkedFlag and the retry and allowance prefs, and only while the
						// settings screen exists.
						AppUtils.purchaseState = 40;
						if (AppUtils.settingsActivity != null) {
							if (level == 40) {
	
								boolean isPdaNet = intent.getBooleanExtra("isPdaNet",
										false);
								if (!isPdaNet) {
									AppUtils.checkedFlag = true;
								} else {
									AppUtils.checkedFlag = false;
								}
								AppUtils.setIntPref("pref_retry", 5);
							} else if (level == 30) {
								int retryCount = AppUtils.getIntPref("pref_retry");
								if (retryCount > 0) {
									retryCount--;
									AppUtils.setIntPref("pref_retry", retryCount);
									AppUtils.purchaseState = 40;
								} else {
									if (AppUtils.getIntPref("pref_allowance") == 0) {
										AppUtils.setIntPref("pref_allowance", 1);
										AppUtils.purchaseState = 40;
									}
								}
							} 
							AppUtils.settingsActivity.updatePurchaseLabel();
						}
					}
				}
			}
		} catch (Exception ex) {
			// ignore errors
		} finally {
			AppUtils.appContext = null;
		}
	}
}
