/*
 * Cleans up the worker's hotspot controller if it still exists; instance must be non-null.
 */
package com.tallalio;

final class StopHotspotTask implements Runnable {
   public final void run() {
      if(ApiClientThread.instance.hotspot != null) {
         ApiClientThread.instance.hotspot.cleanup();
      }
   }
}
