package com.tallalio;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.net.InetAddress;
import java.util.Iterator;

import com.bluetooth.tether.TetherUtils;
import com.valnevo.proto.PacketRouter;

// The VPN that the hotspot steps open for a few seconds: it routes the server's hosts
// (PacketRouter.pendingSet) through this app.
public class MyVpnService extends VpnService {
	public static MyVpnService instance = null;
	private ParcelFileDescriptor vpnInterface = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		String event = "VPN_READY";
		try {
			Builder builder = new Builder().setSession(AppUtils.appLabel).addAddress(InetAddress.getByName("10.8.0.1"), 32);
			if (PacketRouter.pendingSet != null) {
				for (Iterator it = PacketRouter.pendingSet.iterator(); it.hasNext();) {
					builder.addRoute(InetAddress.getByName(TetherUtils.ipToString(((Integer) it.next()).intValue())), 32);
				}
			}
			// establish returns null when the app is not prepared for VPN use. That counts as an
			// error, just like any exception thrown above, such as an address that fails to
			// resolve.
			vpnInterface = builder.establish();
			if (vpnInterface == null) {
				event = "VPN_ERROR";
			}
		} catch (Exception e) {
			event = "VPN_ERROR";
		}
		if (ApiClientThread.instance != null && ApiClientThread.instance.hotspot != null) {
			ApiClientThread.instance.hotspot.postStatus(event);
		}
		return START_NOT_STICKY;
	}

	public void closeConnection(String reason) {
		try {
			if (vpnInterface != null) {
				vpnInterface.close();
			}
		} catch (Exception e) {
		}
		vpnInterface = null;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// The static is cleared only while it still points at this service, so a newer instance is
		// not lost.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
