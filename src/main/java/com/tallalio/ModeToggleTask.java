/*
 * Passes an on or off state to MyService.updateMode once the handler runs it.
 */
package com.tallalio;

final class ModeToggleTask implements Runnable {
	final MyService service;
	private final boolean on;

	ModeToggleTask(MyService aService, boolean aOn) {
		service = aService;
		on = aOn;
	}

	public final void run() {
		service.updateMode(on);
	}
}
