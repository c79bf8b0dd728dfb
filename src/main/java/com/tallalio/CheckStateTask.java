/*
 * Stops the service when Bluetooth or USB is active, otherwise stops the hotspot if it is active.
 */
package com.tallalio;

final class CheckStateTask implements Runnable {
   public final void run() {
      if(MyService.isBluetoothActive() || MyService.isUsbActive()) {
         MyService.instance.stopSelf();
      } else if(MyService.isHotspotActive()) {
         ApiClientThread.stopHotspot();
      }
   }
}
