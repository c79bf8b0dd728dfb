/*
 * Reports an aborted start to the hotspot controller, which it reaches through the cancel listener
 * that created it.
 */
package com.tallalio;

final class AbortRunnable
    implements Runnable {

    final CancelClickListener owner;

    AbortRunnable(CancelClickListener canceclicklistener) {
        super();
        owner = canceclicklistener;
    }

    public final void run() {
        owner.owner.service.onStartDone("aborted");
    }
}
