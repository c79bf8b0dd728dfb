/*
 * Stores the page id in MyService.mode and then starts MyService, so the mode is set before the
 * service starts. Does nothing without a context.
 */
package com.tallalio;

import android.content.Context;
import android.content.Intent;

final class StartServiceTask implements Runnable {
   private final int pageId;

   StartServiceTask(int pageId) {
      this.pageId = pageId;
   }

   public final void run() {
      Context context = AppUtils.getContext();
      if(context != null) {
         MyService.mode = this.pageId;
         Intent intent = new Intent(context, MyService.class);
         context.startService(intent);
      }

   }
}
