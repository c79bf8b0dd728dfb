/*
 * Watches Wi-Fi broadcasts for the service. If Wi-Fi leaves the enabled state, it tells the user
 * and stops the hotspot. If a Wi-Fi network becomes connected, it disables configured networks
 * through HotspotController.
 */
package com.tallalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

final class WifiStateReceiver extends BroadcastReceiver {
   final MyService service;

   private WifiStateReceiver(MyService service) {
      this.service = service;
   }

   WifiStateReceiver(MyService service, byte unused) {
      this(service);
   }

   public final void onReceive(Context context, Intent intent) {
      if(intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
         // A missing wifi_state extra defaults to enabled, so only an explicit other state stops
         // the hotspot.
         if(intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_ENABLED) != WifiManager.WIFI_STATE_ENABLED) {
            AppUtils.showMessage("WiFi is turned off on your phone. This has caused TallaLio to stop. \n\nIf you haven't turned off WiFi then it could be caused by a Task Manager or Battery Conservation software running in the background.");
            ApiClientThread.stopHotspot();
         }
      } else if(intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
         NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
         // A missing networkInfo extra or any state other than CONNECTED is ignored.
         if(networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            HotspotController.disableWifiNetworks();
            return;
         }
      }

   }
}
