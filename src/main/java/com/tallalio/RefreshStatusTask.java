/*
 * Pushes current packet byte counters to the service, then reposts the service's pending update
 * one second later.
 */
package com.tallalio;

import com.valnevo.proto.PacketRouter;

final class RefreshStatusTask implements Runnable {
   final MyService service;

   RefreshStatusTask(MyService service) {
      this.service = service;
   }

   public final void run() {
      this.service.onBytesUpdate(true, PacketRouter.bytesIn.get(), PacketRouter.bytesOut.get());
      this.service.handler.postDelayed(this.service.pendingUpdate, 1000L);
   }
}
