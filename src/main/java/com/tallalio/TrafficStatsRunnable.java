/*
 * Traffic tick: computes bytes received and sent since the controller's stored baselines, reports
 * them to MyService and optionally as a broadcast, refreshes the connected devices, and re-posts
 * the controller's traffic runnable after 1000 ms.
 */
package com.tallalio;

import android.content.Intent;

final class TrafficStatsRunnable implements Runnable {
    final HotspotController service;

    TrafficStatsRunnable(HotspotController service) {
        this.service = service;
    }

    @Override
    public final void run() {
        long received = HotspotController.getTrafficBytes(true) - this.service.lastRxBytes;
        long sent = HotspotController.getTrafficBytes(false) - this.service.lastTxBytes;
        // A delta above 1 GiB (0x40000000) or below zero is replaced with 1024, which keeps the
        // int casts below in range.
        if (received > 0x40000000L || received < 0L) {
            received = 1024L;
        }
        if (sent > 0x40000000L || sent < 0L) {
            sent = 1024L;
        }
        if (MyService.instance != null) {
            MyService.instance.onBytesUpdate(true, (int) received, (int) sent);
        }
        // The broadcast action is launchedFrom plus ".BYTES"; an empty launchedFrom skips the
        // broadcast.
        if (this.service.launchedFrom.length() > 0) {
            Intent intent = new Intent(this.service.launchedFrom + ".BYTES");
            intent.putExtra("wifiSent", (int) sent);
            intent.putExtra("wifiRecv", (int) received);
            AppUtils.getContext().sendBroadcast(intent);
        }
        HotspotController.refreshConnectedDevices(service);
        try {
            this.service.handler.postDelayed(this.service.trafficRunnable, 1000L);
        } catch (Exception e) {
        }
    }
}
