/*
 * Runnable that, if HotspotController is still cleaning up when it runs, tells the user the
 * hotspot is slow to stop.
 */
package com.tallalio;

final class StopTimeoutWarningTask implements Runnable {
	final HotspotController controller;
	
	StopTimeoutWarningTask(HotspotController aController) {
		controller = aController;
	}
	
	public final void run() {
		if (HotspotController.cleaningUp) {
			AppUtils.showMessage("Hotspot takes too long to stop, you may need to reboot your phone");
		}
	}
}
