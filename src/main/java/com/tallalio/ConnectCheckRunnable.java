/*
 * Polling step that first turns NAT off and then looks for an active tether interface.
 */
package com.tallalio;

final class ConnectCheckRunnable
    implements Runnable {

    final HotspotController service;

    ConnectCheckRunnable(HotspotController service) {
        super();
        this.service = service;
    }

    public final void run() {
        if (service.natEnabled) {
            service.setNatEnabled(false);
        }
        if (!service.natEnabled) {
            // When an interface is found, NAT is re-enabled and the pending step is cleared.
            if (HotspotController.findActiveTetherInterface(service.stopAfterStep)) {
                service.setNatEnabled(true);
                HotspotController.clearNextStep(service);
                return;
            }
            // Otherwise the controller's next-step runnable is re-posted after 2000 ms, with no
            // retry limit kept here.
            service.handler.postDelayed(service.nextStepRunnable, 2000L);
        }
    }
}
