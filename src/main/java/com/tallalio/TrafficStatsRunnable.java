package com.tallalio;

import android.content.Intent;

final class TrafficStatsRunnable implements Runnable {
    final HotspotController service;

    TrafficStatsRunnable(HotspotController service) {
        this.service = service;
    }

    @Override
    public final void run() {
        HotspotController controller = this.service;
        long l = HotspotController.getTrafficBytes(true) - this.service.lastRxBytes;
        HotspotController controller1 = this.service;
        long l1 = HotspotController.getTrafficBytes(false) - this.service.lastTxBytes;
        if (l > 0x40000000L || l < 0L) {
            l = 1024L;
        }
        if (l1 > 0x40000000L || l1 < 0L) {
            l1 = 1024L;
        }
        if (MyService.instance != null) {
            MyService.instance.onBytesUpdate(true, (int) l, (int) l1);
        }
        if (this.service.launchedFrom.length() > 0) {
            String s = (new StringBuilder()).append(this.service.launchedFrom).append(".BYTES").toString();
            Intent intent = new Intent(s);
            intent.putExtra("wifiSent", (int) l1);
            intent.putExtra("wifiRecv", (int) l);
            AppUtils.getContext().sendBroadcast(intent);
        }
        HotspotController.refreshConnectedDevices(service);
        try {
            this.service.handler.postDelayed(this.service.trafficRunnable, 1000L);
        } catch (Exception e) {
            String s = "exception:" + e.toString();
        }
    }
}
