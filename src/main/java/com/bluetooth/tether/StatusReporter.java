/*
 * Reports to the PC, as message 5, "succeed" or the connectivity-check error.
 */
package com.bluetooth.tether;

final class StatusReporter extends Thread {
	public void run() {
		String err = TetherUtils.checkInternetAccess();
		String status = err.length() == 0 ? "succeed" : err;
		TetherUtils.sendAsciiToPc(5, status);
	}
}
