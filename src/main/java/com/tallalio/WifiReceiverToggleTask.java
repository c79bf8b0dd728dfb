/*
 * Registers or unregisters a WifiStateReceiver on the service, using service.manager as the marker
 * so at most one is registered. Enabling while one exists or disabling while none exists does
 * nothing, and errors are swallowed.
 */
package com.tallalio;

import android.content.IntentFilter;

final class WifiReceiverToggleTask implements Runnable {
   private final boolean enable;
   final MyService service;

   WifiReceiverToggleTask(MyService service, boolean enable) {
      this.service = service;
      this.enable = enable;
   }

   public final void run() {
      try {
         if(this.enable && this.service.manager == null) {
            this.service.manager = new WifiStateReceiver(this.service, (byte) 0);
            // Both actions are the two that WifiStateReceiver handles: Wi-Fi on/off changes and
            // network connection changes.
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filter.addAction("android.net.wifi.STATE_CHANGE");
            this.service.registerReceiver(this.service.manager, filter);
            return;
         } else if(!this.enable && this.service.manager != null) {
            this.service.unregisterReceiver(this.service.manager);
            this.service.manager = null;
            return;
         }
      } catch (Exception ignored) {
         ;
      }
   }
}
