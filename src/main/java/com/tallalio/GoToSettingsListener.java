/*
 * Opens the system developer settings screen from the settings activity when the dialog button is
 * pressed. The button index is ignored.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class GoToSettingsListener implements android.content.DialogInterface.OnClickListener {
	final HotspotSettings owner;

	GoToSettingsListener(HotspotSettings settings) {
		owner = settings;
	}

	// USB Debugging sits in the developer settings.
	public final void onClick(DialogInterface dialog, int which) {
		owner.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
	}
}
