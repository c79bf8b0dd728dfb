package com.tallalio;

import android.content.Intent;
import android.preference.Preference;

final class PurchaseClickListener implements android.preference.Preference.OnPreferenceClickListener {
	final HotspotSettings owner;

	PurchaseClickListener(HotspotSettings settings) {
		owner = settings;
	}

	// Unpaid: buy from the purchase page and register the serial code; paid: nothing to do.
	public final boolean onPreferenceClick(Preference preference) {
		if (AppUtils.purchaseState < 40) {
			owner.startActivity(new Intent(owner, RegisterActivity.class));
		}
		return true;
	}
}
