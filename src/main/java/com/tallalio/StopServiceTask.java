/*
 * Runnable that stops the MyService it was built with.
 */
package com.tallalio;

final class StopServiceTask implements Runnable {
   final MyService service;

   StopServiceTask(MyService service) {
      this.service = service;
   }

   public final void run() {
      this.service.stopSelf();
   }
}
