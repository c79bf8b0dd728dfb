/*
 * Quits the Looper of whichever thread runs it, ending that thread's loop().
 */
package com.tallalio;

import android.os.Looper;

final class QuitLooperTask implements Runnable {
   @Override
   public final void run() {
      Looper.myLooper().quit();
   }
}
