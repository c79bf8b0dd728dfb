/*
 * Delayed task that asks the running VPN service, if there is one, to close its connection.
 */
package com.tallalio;

final class StopVpnRunnable implements Runnable {
    final PollStatusRunnable owner;

    StopVpnRunnable(PollStatusRunnable owner) {
        this.owner = owner;
    }

    public final void run() {
        VpnSetupUtils.stopVpn();
    }

}
