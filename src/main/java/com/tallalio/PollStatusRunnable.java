/*
 * Polls whether the access point has come up during a start. On success it marks the hotspot
 * running and resumes the current step; otherwise it re-posts the controller's step runnable every
 * second until retryCount reaches 30, then reports failure.
 */
package com.tallalio;

import com.valnevo.proto.PacketRouter;

final class PollStatusRunnable implements Runnable {
    final HotspotController service;

    PollStatusRunnable(HotspotController service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (HotspotController.finishing) {
            if (this.service.currentStep == null) {
                return;
            }
            // On state 13, the current step is rescheduled with its saved state and attempts; a
            // non-empty warnings string also schedules StopVpnRunnable after 5000 ms.
            if (HotspotController.getApEnabledState() == 13) {
                if (HotspotController.warnings.length() > 0) {
                    this.service.handler.postDelayed(new StopVpnRunnable(this), 5000L);
                }
                HotspotController.hotspotRunning = true;
                HotspotController.markHotspotOn();
                this.service.scheduleStep(this.service.currentStep.state, this.service.currentStep.attempts);
                return;
            }
            // At exactly the tenth retry, a diagnostic string is captured from isRunning, the
            // router's flow count and the output of "ip route".
            if (this.service.retryCount == 10) {
                HotspotController.statusMessage = HotspotController.isRunning + ":" + PacketRouter.flowCount + ShellUtils.execCommand("ip route");
            }
            if (this.service.retryCount < 30) {
                this.service.retryCount++;
                this.service.handler.postDelayed(this.service.stepRunnable, 1000L);
            } else if (HotspotController.errorMessage.length() > 0) {
                this.service.onStartDone(HotspotController.errorMessage);
            } else {
                this.service.onStartDone("启用WiFi模式失败, 请重试.");
            }
        }
    }
}
