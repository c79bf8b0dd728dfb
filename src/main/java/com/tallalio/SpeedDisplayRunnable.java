/*
 * Updates the peak-speed label: a speed of 0 hides it, and any other value shows it as text, e.g.
 * 512 becomes "Peak Speed: 512 kbps".
 */
package com.tallalio;

import android.view.View;

final class SpeedDisplayRunnable
    implements Runnable {

    final HotspotSettings owner;
    private final int speed;

    SpeedDisplayRunnable(HotspotSettings hotspotsettings, int i) {
        super();
        owner = hotspotsettings;
        speed = i;
    }

    public final void run() {
        if (speed == 0) {
            owner.m_txtSpeed.setVisibility(View.GONE);
            return;
        } else {
            owner.m_txtSpeed.setText((new StringBuilder("Peak Speed: ")).append(speed).append(" kbps").toString());
            owner.m_txtSpeed.setVisibility(View.VISIBLE);
            return;
        }
    }
}
