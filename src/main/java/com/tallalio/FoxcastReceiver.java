package com.tallalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FoxcastReceiver extends BroadcastReceiver {
	public static Thread sessionThread = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtil.context = context;
		try {
			AppUtil.init();
			String action = intent.getAction();
	
			if (AppUtil.pdaNetEnabled && action.endsWith(".action1")) {
				AppUtil.setBoolPref("clientInstalled5", true);
	
				if (MyService.mode == 0) {
					// start the service only when the sender reports a matching version code
					String verCodeText = intent.getStringExtra("verCode");
					if (verCodeText != null) {
						try {
							int otherVerCode = Integer.valueOf(verCodeText).intValue();
							if (otherVerCode == AppUtil.compatVersionCode) {
								MyService.mode = 1;
								context.startService(new Intent(context, MyService.class));
							}
						} catch (Exception ex) {
						}
					}
				}
			}
	
			if (AppUtil.productName.equals("TallaLio")) {
				if ((action.endsWith(".action3"))) {
					String param1 = intent.getStringExtra("param1");
					String param1Out;
					if (intent.getStringExtra("new") != null) {
						param1Out = AppUtil.shiftString(param1, false);
					} else {
						param1Out = StringCipher.decrypt("Wifi", param1);
					}
					if (param1Out != null && param1Out.length() > 0) {
						Hotspot.connLog += param1Out + "\n";
						if (HotspotManager.instance != null) {
							HotspotManager.instance.server.handleDhcpMessage(param1Out);
						}
					}
				} else if ((action.endsWith(".action4"))) {
					// no action
				} else if (action.endsWith(".action20")) {
					String param1 = intent.getStringExtra("param1");
					String hashCode = intent.getStringExtra("hashCode");
					if (AppUtil.isFresh(hashCode)) {
						AppUtil.showMessage(param1);
					}
				}
			}
	
			if (action.endsWith(".action5")) {
				if (AppUtil.getInstalledVersionCode("com.tallalio.key", 0) != 0) {
					String hashCode = intent.getStringExtra("hashCode");
					int level = intent.getIntExtra("level", 0);
					if (AppUtil.isTimestampWithin(hashCode, 20)) {
						AppUtil.keyLevel = 40;
						if (AppUtil.settings != null) {
							if (level == 40) {
	
								boolean isPdaNet = intent.getBooleanExtra("isPdaNet",
										false);
								if (!isPdaNet) {
									AppUtil.keyForTallaLio = true;
								} else {
									AppUtil.keyForTallaLio = false;
								}
								AppUtil.setIntPref("pref_retry", 5);
							} else if (level == 30) {
								int retryCount = AppUtil.getIntPref("pref_retry");
								if (retryCount > 0) {
									retryCount--;
									AppUtil.setIntPref("pref_retry", retryCount);
									AppUtil.keyLevel = 40;
								} else {
									if (AppUtil.getIntPref("pref_allowance") == 0) {
										AppUtil.setIntPref("pref_allowance", 1);
										AppUtil.keyLevel = 40;
									}
								}
							} 
							AppUtil.settings.updatePurchaseLabel();
						}
					}
				}
			}
		} catch (Exception ex) {
			// ignore errors
		} finally {
			AppUtil.context = null;
		}
	}
}
