/*
 * Adds the full-screen flag to the owner's window when built with true, and clears it when built
 * with false.
 */
package com.tallalio;

import android.view.WindowManager;

final class FullScreenUpdater implements Runnable {
	final HotspotSettings owner;
	private final boolean state;

	FullScreenUpdater(HotspotSettings settings, boolean aState) {
		owner = settings;
		state = aState;
	}

	public final void run() {
		if (state) {
			owner.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
