/*
 * Reacts to Bluetooth adapter state broadcasts: an off adapter gets an enable request, and once it
 * reports on, the receiver unregisters itself and starts a new TetherServer.
 */
package com.tallalio;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.bluetooth.tether.TetherServer;

final class BluetoothStateReceiver extends BroadcastReceiver {
   final MyService service;

   BluetoothStateReceiver(MyService service) {
      this.service = service;
   }

   public final void onReceive(Context context, Intent intent) {
      // A missing state extra counts as STATE_OFF and triggers enabling; intermediate states are
      // ignored.
      switch(intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.STATE_OFF)) {
      case BluetoothAdapter.STATE_ON:
         // Unregistering first keeps a later ON broadcast from starting a second server here.
         context.unregisterReceiver(this);
         TetherServer.instance = new TetherServer();
         TetherServer.instance.start();
         return;
      case BluetoothAdapter.STATE_OFF:
         AppUtils.updateHotspotPref(2, "Starting Bluetooth ...turning on");
         BluetoothAdapter.getDefaultAdapter().enable();
         return;
      default:
         return;
      }
   }
}
