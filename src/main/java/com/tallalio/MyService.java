/*
 * Runs the tethering mode held in the static mode field and keeps the settings screen and an
 * ongoing notification in step with it. onStartCommand compares mode with runningMode, the mode
 * this instance actually started, then stops the old mode and starts the new one. For Wi-Fi it
 * starts a socket listener and the ApiClientThread worker; for USB, or Bluetooth with the adapter
 * on, it starts a TetherServer. The mode's threads report back through toggleMode,
 * onConnectionChanged and onBytesUpdate. Toggle changes are posted to handler and applied by
 * updateMode. onDestroy clears the static instance and mode that the isXxxActive checks read.
 */
package com.tallalio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.util.Map;

import com.bluetooth.tether.TetherServer;

// The service that owns the running mode: 1 USB, 2 Bluetooth, 3 Wi-Fi hotspot.
public class MyService extends Service {
	public static MyService instance = null;
	public static int mode = 0;
	public static SocketListenerThread monitor = null;

	/**
	 * startForeground and notify both use this id, so each update replaces the foreground
	 * notification instead of adding a second one.
	 */
	static final int NOTIFICATION_ID = 18345;
	/**
	 * These arrays are indexed by mode, so a mode must be 0 to 3. Index 0 holds empty strings for
	 * no mode.
	 */
	private static final String[] MODE_NAMES = { "", "USB Mode", "Bluetooth DUN", "WiFi Hotspot" };
	private static final String[] MODE_PREFS = { "", "pref_usb_on", "pref_btdun_on", "pref_hotspot_on" };
	private static final String[] MODE_PAGES = { "", "usb", "bt", "wifi" };

	public Handler handler = new Handler();
	Runnable pendingUpdate = null;
	WifiStateReceiver manager = null;
	public int maxSpeed = 0;
	private int runningMode = 0;
	private int connections = 0;
	private boolean foreground = false;
	private int lastBytesIn = 0;
	private int lastBytesOut = 0;

	// Asks the server for the mode's page first; PageRequestThread then starts the service.
	public static void startMode(int p_mode) {
		new PageRequestThread(p_mode).start();
	}

	public static void postModeStart(int p_mode) {
		// The start runs on the thread of AppUtils.mainHandler, whatever thread calls this.
		AppUtils.mainHandler.post(new StartServiceTask(p_mode));
	}

	public static int modeFromPref(String p_key) {
		// The loop starts at 1, so only the three toggle keys can match. Any other key, null
		// included, gives 0.
		for (int i = 1; i < MODE_PREFS.length; i++) {
			if (MODE_PREFS[i].equals(p_key)) {
				return i;
			}
		}
		return 0;
	}

	// p_kind is "on" or "off" for a toggle summary, "pref" for its key, "page" for the server page.
	public static String getModeString(int p_mode, String p_kind) {
		if (p_kind.equals("pref")) {
			return MODE_PREFS[p_mode];
		} else if (p_kind.equals("page")) {
			return MODE_PAGES[p_mode];
		}
		// Any kind other than "pref", "page" or "on" counts as off, so getModeString(2, "x") gives
		// "Bluetooth DUN is off".
		return MODE_NAMES[p_mode] + (p_kind.equals("on") ? " is on" : " is off");
	}

	public static boolean isUsbActive() {
		// mode alone is not enough; the service instance must also exist.
		return instance != null && mode == 1;
	}

	public static boolean isBluetoothActive() {
		return instance != null && mode == 2;
	}

	public static boolean isHotspotActive() {
		return instance != null && mode == 3;
	}

	// Keeps what the server's page answer hands to the app.
	static void applyPageData(int p_mode, Map p_data) {
		// steps is replaced only when present. The text fields below fall back to "" and the flags
		// to false when their key is missing. The three prefs are stored only when present.
		if (p_data.get("steps") != null) {
			HotspotController.response = (String) p_data.get("steps");
		}
		HotspotController.pendingInfo = valueOf(p_data, "hashTag");
		HotspotController.extraInfo = valueOf(p_data, "extraInfo");
		HotspotController.stopInfo = valueOf(p_data, "stopInfo");
		HotspotController.warnings = valueOf(p_data, "warnings");
		HotspotController.waitOnCleanup = valueOf(p_data, "waitOnCleanup").equals("1");
		AppUtils.vpnRequired = valueOf(p_data, "vpn").equals("1");
		AppUtils.askDesktopClient = valueOf(p_data, "askDesktop").equals("1");
		AppUtils.step2Message = valueOf(p_data, "step2");
		String[] prefs = { "pref_server_hash_tag", "pref_purchase_url", "pref_ck" };
		for (int i = 0; i < prefs.length; i++) {
			if (p_data.get(prefs[i]) != null) {
				AppUtils.setStringPref(prefs[i], (String) p_data.get(prefs[i]));
			}
		}
	}

	private static String valueOf(Map p_data, String p_key) {
		// A missing key reads as "", so the equals("1") tests above give false instead of
		// throwing.
		Object value = p_data.get(p_key);
		return value == null ? "" : (String) value;
	}

	static void onMonitorStopped() {
		monitor = null;
	}

	@Override
	public IBinder onBind(Intent p_intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		AppUtils.appContext = getApplicationContext();
		AppUtils.init();
	}

	@Override
	public int onStartCommand(Intent p_intent, int p_flags, int p_startId) {
		// A start for a different mode first tears down the running one. A repeated start for the
		// same mode changes nothing.
		if (runningMode != 0 && runningMode != mode) {
			stopMode();
		}
		if (runningMode != mode) {
			runningMode = mode;
			if (mode == 3) {
				handler.post(new WifiReceiverToggleTask(this, true));
				if (monitor == null) {
					monitor = new SocketListenerThread(this, (byte) 0);
					monitor.start();
				}
				ApiClientThread.startWorker();
			} else if (mode == 2 && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				registerReceiver(new BluetoothStateReceiver(this),
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				BluetoothAdapter.getDefaultAdapter().enable();
			} else if (mode == 1 || mode == 2) {
				TetherServer.instance = new TetherServer();
				TetherServer.instance.start();
			}
		}
		// The system will not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopMode();
		stopForeground(true);
		// mode is read before it is zeroed, so the screen switches off the toggle of the mode that
		// just stopped.
		int stopped = mode;
		mode = 0;
		instance = null;
		if (AppUtils.settingsActivity != null && stopped != 0) {
			AppUtils.settingsActivity.updateToggle(stopped, false);
		}
		super.onDestroy();
	}

	private void stopMode() {
		if (runningMode == 3) {
			if (monitor != null) {
				// The static reference is dropped before the sockets close, so a later hotspot
				// start in onStartCommand does not find the closing listener and creates a new
				// one.
				SocketListenerThread listener = monitor;
				monitor = null;
				listener.closeSockets();
			}
			handler.post(new WifiReceiverToggleTask(this, false));
			// stopHotspot is skipped while HotspotController is already cleaning up.
			if (ApiClientThread.instance != null && !HotspotController.cleaningUp) {
				ApiClientThread.stopHotspot();
			}
		} else if (TetherServer.instance != null) {
			TetherServer.instance.disconnect("service stop", true);
		}
		if (pendingUpdate != null) {
			// Clearing pendingUpdate lets a later updateMode(true) post a fresh RefreshStatusTask.
			handler.removeCallbacks(pendingUpdate);
			pendingUpdate = null;
		}
		runningMode = 0;
	}

	// The hotspot worker has ended: the service has nothing left to run.
	public void stopAll() {
		handler.post(new StopServiceTask(this));
	}

	public void postUpdate() {
		handler.post(new CheckStateTask());
	}

	public void postToggle(boolean p_on) {
		toggleMode(p_on);
	}

	// The mode's link is up (true) or down (false); called from the mode's threads.
	public void toggleMode(boolean p_on) {
		handler.post(new ModeToggleTask(this, p_on));
	}

	void updateMode(boolean p_on) {
		int current = mode;
		if (AppUtils.settingsActivity != null && current != 0) {
			AppUtils.settingsActivity.updateToggle(current, p_on);
		}
		if (current == 1 || current == 2) {
			// pendingUpdate also serves as the running flag. A second "on" is ignored, and "off"
			// removes the task before clearing the field.
			if (p_on && pendingUpdate == null) {
				pendingUpdate = new RefreshStatusTask(this);
				handler.post(pendingUpdate);
				if (current == 1 && AppUtils.settingsActivity != null) {
					AppUtils.settingsActivity.promptDesktop();
				}
			} else if (!p_on && pendingUpdate != null) {
				handler.removeCallbacks(pendingUpdate);
				pendingUpdate = null;
			}
		}
		// foreground records whether startForeground is in effect, so the service enters or leaves
		// the foreground state only when the state changes.
		if (p_on != foreground) {
			foreground = p_on;
			if (p_on) {
				startForeground(NOTIFICATION_ID, buildNotification());
			} else {
				stopForeground(true);
			}
		}
		updateNotification();
	}

	public void onConnectionChanged(int p_count, boolean p_added, boolean p_removed) {
		connections = p_count;
		if (AppUtils.settingsActivity != null) {
			AppUtils.settingsActivity.updateConnections();
		}
		updateNotification();
	}

	// p_in and p_out count the bytes since the mode started; they are read once a second.
	public void onBytesUpdate(boolean p_active, int p_in, int p_out) {
		if (!p_active) {
			lastBytesIn = 0;
			lastBytesOut = 0;
			maxSpeed = 0;
		} else {
			// The byte delta over one second divided by 128 gives kilobits a second (times 8,
			// divided by 1024). For example, 256000 new bytes give 2000. maxSpeed keeps the peak,
			// and an inactive report resets it and the baseline.
			int speed = ((p_in - lastBytesIn) + (p_out - lastBytesOut)) / 128;
			lastBytesIn = p_in;
			lastBytesOut = p_out;
			if (speed > maxSpeed) {
				maxSpeed = speed;
			}
		}
		HotspotSettings settings = AppUtils.settingsActivity;
		if (settings != null) {
			settings.updateSpeed(maxSpeed);
			// The count is split into whole MB and the KB remainder. For example, 3500000 bytes
			// give 3 MB (3500000 >> 20) and 345 KB (3417 & 1023).
			settings.updateBytes(true, p_out >> 20, (p_out >> 10) & 1023);
			settings.updateBytes(false, p_in >> 20, (p_in >> 10) & 1023);
		}
	}

	String getNotificationText() {
		// For example, "WiFi Hotspot is on, 2 connected". With no connections only the "on" text
		// is shown.
		String text = getModeString(mode, "on");
		if (connections > 0) {
			text += ", " + connections + " connected";
		}
		return text;
	}

	private void updateNotification() {
		// While not in the foreground there is no notification to refresh.
		if (foreground) {
			((NotificationManager) getSystemService("notification")).notify(NOTIFICATION_ID, buildNotification());
		}
	}

	private Notification buildNotification() {
		NotificationManager nm = (NotificationManager) getSystemService("notification");
		// Creating a channel that already exists with this id does not add a second channel, so
		// calling this on each build is harmless.
		nm.createNotificationChannel(new NotificationChannel("tether", AppUtils.appLabel, NotificationManager.IMPORTANCE_LOW));
		Intent intent = new Intent(this, HotspotSettings.class);
		// The platform requires a mutability flag on PendingIntents.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(this, "tether").setContentTitle(AppUtils.appLabel)
				.setContentText(getNotificationText()).setSmallIcon(AppUtils.getResourceId("R.drawable.title"))
				.setContentIntent(pi).setOngoing(true).build();
	}
}
