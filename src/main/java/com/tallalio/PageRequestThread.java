/*
 * Fetches one page's data on its own thread. It requests the page's mode string plus a suffix,
 * then applies the data and posts the mode start, or marks the page failed when the result is
 * null.
 */
package com.tallalio;

import java.util.Map;

final class PageRequestThread extends Thread {
   private final int pageId;

   PageRequestThread(int pageId) {
      this.pageId = pageId;
   }

   public final void run() {
      try {
         String value = MyService.getModeString(this.pageId, "page");
         StringBuilder builder;
         // The suffix is "2" when unusedFlag is set and "1" otherwise, so a mode string "abc"
         // usually becomes path "abc1".
         if(AppUtils.unusedFlag) {
            builder = new StringBuilder(String.valueOf(value));
            value = "2";
         } else {
            builder = new StringBuilder(String.valueOf(value));
            value = "1";
         }

         Map result = ApiClientThread.requestData(builder.append(value).toString());
         if(result == null) {
            AppUtils.updateHotspotPref(this.pageId, "\u6fc0\u6d3b\u5931\u8d25.");
            return;
         }

         MyService.applyPageData(this.pageId, result);
         MyService.postModeStart(this.pageId);
      } catch (Exception ignored) {
         ;
      }
   }
}
