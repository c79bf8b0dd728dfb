/*
 * Shows a dialog with the settings screen's redPrompt message; its Install button hands off to
 * InstallCertListener, and Cancel just closes it.
 */
package com.tallalio;

final class InstallCertRunnable implements Runnable {
    final HotspotSettings owner;

    InstallCertRunnable(HotspotSettings settings) {
        owner = settings;
    }

    public final void run() {
        android.app.AlertDialog.Builder builder = (new android.app.AlertDialog.Builder(AppUtils.settingsActivity)).setMessage(owner.redPrompt);
        builder.setPositiveButton("Install", new InstallCertListener(this));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

}
