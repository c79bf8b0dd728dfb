/*
 * Handles one VPN event string during a start, and only while finishing is set. Cancel and error
 * events end the start through onStartDone; prepare-ok runs VPN setup; ready either enables the
 * hotspot or prompts the user to do it.
 */
package com.tallalio;

final class VpnEventRunnable implements Runnable {

    final HotspotController service;
    private final String event;

    VpnEventRunnable(HotspotController service, String event) {
        super();
        this.service = service;
        this.event = event;
    }

    public final void run() {
        if (HotspotController.finishing) {
            if (event.equals("VPN_PREPARE_CANCELED")) {
                service.onStartDone("VPN Canceled");
                return;
            }
            if (event.equals("VPN_PREPARE_OK")) {
                // On success nothing further happens in this runnable; only a setup error ends the
                // start.
                String error = VpnSetupUtils.startVpnSetup();
                if (error.length() > 0) {
                    service.onStartDone(error);
                    return;
                }
            } else if (event.equals("VPN_READY")) {
                // Outside manual mode, the hotspot is enabled in code and a retry is scheduled;
                // any error string ends the start instead.
                if (!HotspotController.manualMode) {
                    String error = HotspotController.enableHotspot();
                    if (error.length() > 0) {
                        service.onStartDone(error);
                        return;
                    } else {
                        service.scheduleRetry();
                        return;
                    }
                }
                (new android.app.AlertDialog.Builder(AppUtils.settingsActivity)).setMessage("An extra step is needed on this phone. Please select \"Go to Settings\" and enable your phone's \"Mobile Hotspot\" settings within 30 seconds. \n\nAlso set network name/password there if needed.").setPositiveButton("Go to Settings", new OpenSettingsClickListener(this)).setNegativeButton("Cancel", new CancelClickListener(this)).show();
                return;
            }
            if (event.equals("VPN_ERROR")) {
                // VPN_ERROR reports the marker "hideErr"; events that match no branch are ignored.
                service.onStartDone("hideErr");
                return;
            }
        }
    }
}
