/*
 * Runs once per session after the handshake; when the link is live and network use is allowed, it
 * reports to the PC either a missing Internet connection (message 2) or the user agent, operator
 * name, app version and local IP.
 */
package com.bluetooth.tether;

import com.tallalio.AppUtils;

final class ConnectionChecker extends Thread {
	final TetherServer server;

	ConnectionChecker(TetherServer server) {
		this.server = server;
	}

	public void run() {
		String err = TetherUtils.checkInternetAccess();
	
		if(TetherServer.running && !server.noNetwork) {
			if(err.length() > 0) {
				
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
				
				if(TetherServer.running)
					TetherUtils.sendTextToPc(2, "Unable to detect Internet connection on your Android phone. Please verify. (101)");
			} else {
				String userAgent = TetherUtils.getUserAgent();
				if(userAgent.length() > 0)
					TetherUtils.sendAsciiToPc(3, userAgent);
				
				String noc = TetherUtils.getOperatorName();
				if(noc.length() > 0)
					TetherUtils.sendAsciiToPc(4, noc);
				
				TetherUtils.sendCommandToPc(AppUtils.versionCode, TetherUtils.localIp);
			}
		}
	}
}
