package com.tallalio;

final class MobileDataWaitTask implements Runnable {
	final HotspotController controller;

	MobileDataWaitTask(HotspotController aController) {
		controller = aController;
	}

	public final void run() {
		HotspotController.checkMobileDataReady(controller);
	}
}
