package com.tallalio;

final class VpnEventRunnable implements Runnable {

    final HotspotController service;
    private final String event;

    VpnEventRunnable(HotspotController hotspotcontroller, String s) {
        super();
        service = hotspotcontroller;
        event = s;
    }

    public final void run() {
        if (HotspotController.finishing) {
            char c = service.currentStep.state;
            char c1 = service.stepVpnPrompt;
            String s = (new StringBuilder("Wrong step:")).append(service.currentStep.state).toString();
            if (event.equals("VPN_PREPARE_CANCELED")) {
                service.onStartDone("VPN Canceled");
                return;
            }
            if (event.equals("VPN_PREPARE_OK")) {
                String s1 = VpnSetupUtils.startVpnSetup();
                if (s1.length() > 0) {
                    service.onStartDone(s1);
                    return;
                }
            } else if (event.equals("VPN_READY")) {
                if (!HotspotController.manualMode) {
                    String s2 = HotspotController.enableHotspot();
                    if (s2.length() > 0) {
                        service.onStartDone(s2);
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
                service.onStartDone("hideErr");
                return;
            }
        }
    }
}
