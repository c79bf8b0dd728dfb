/*
 * Records one direction's byte count in KB on the settings screen, then rewrites the running
 * mode's toggle summary with both totals.
 */
package com.tallalio;

import android.preference.Preference;

final class BytesUpdater implements Runnable {
	final HotspotSettings owner;
	private final boolean isSent;
	private final int mb;
	private final int kb;

	BytesUpdater(HotspotSettings settings, boolean aIsSent, int aMb, int aKb) {
		owner = settings;
		isSent = aIsSent;
		mb = aMb;
		kb = aKb;
	}

	// Shows the bytes sent and received (in KB) under the running mode's toggle.
	public final void run() {
		if (isSent) {
			// mb is the whole megabytes and kb the KB remainder, so 3 and 345 give 3417 KB. The
			// other direction keeps its last stored total for the summary text.
			owner.m_prevSent = mb * 1024 + kb;
		} else {
			owner.m_prevRecv = mb * 1024 + kb;
		}
		Preference pref = owner.findPreference(MyService.getModeString(MyService.mode, "pref"));
		if (pref != null && MyService.instance != null) {
			pref.setSummary(MyService.getModeString(MyService.mode, "on") + "\nSent " + owner.m_prevSent + "KB, received "
					+ owner.m_prevRecv + "KB");
		}
	}
}
