/*
 * Runnable that, when run, asks HotspotController to check whether mobile data is ready for the
 * given controller.
 */
package com.tallalio;

final class HotspotUpdateTask implements Runnable {
	final HotspotController controller;
	
	HotspotUpdateTask(HotspotController aController) {
		controller = aController;
	}
	
	public final void run() {
		HotspotController.checkMobileDataReady(controller);
	}
}
