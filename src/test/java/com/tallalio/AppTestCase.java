package com.tallalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import com.bluetooth.tether.TetherServer;

import stubs.DeviceServices;
import stubs.HostServer;

/** Runs each test with the stand-ins of stubs/ and the app's static state of a fresh start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	static final File CONFIG = new File("stubs/config.properties");
	static HostServer server;
	DeviceServices device;

	@Before
	public void startStandIns() throws Exception {
		if (server == null) {
			server = new HostServer(CONFIG);
		}
		server.setDataFile(CONFIG);
		device = DeviceServices.install();
		AppUtils.settingsActivity = null;
		AppUtils.appContext = null;
		AppUtils.cachedResources = null;
		AppUtils.versionCode = 0;
		AppUtils.purchaseState = 0;
		AppUtils.dialogShowing = false;
		AppUtils.vpnRequired = false;
		AppUtils.productName = "pdanet";
		MyService.instance = null;
		MyService.mode = 0;
		MyVpnService.instance = null;
		ApiClientThread.instance = null;
		HotspotController.wifiManager = null;
		HotspotController.hotspotOn = false;
		HotspotController.finishing = false;
		HotspotController.cleaningUp = false;
		TetherServer.instance = null;
	}

	@After
	public void stopRunningMode() throws Exception {
		if (ApiClientThread.instance != null) {
			ApiClientThread.quitLooper();
			waitFor("worker end", () -> ApiClientThread.instance == null);
		}
		TetherServer tether = TetherServer.instance;
		if (MyService.instance != null) {
			MyService.instance.onDestroy();
		}
		if (tether != null) {
			tether.join(5000);
		}
	}

	static HotspotSettings openScreen() {
		ActivityController<HotspotSettings> controller = Robolectric.buildActivity(HotspotSettings.class).setup();
		idle();
		return controller.get();
	}

	/** Starts the service that the app asked the system to start, as the system does. */
	static ServiceController<MyService> startRequestedService() throws Exception {
		return Robolectric.buildService(MyService.class, nextStartedService()).create().startCommand(0, 1);
	}

	/** The next service start that the app asks the system for. */
	static Intent nextStartedService() throws Exception {
		Intent[] started = new Intent[1];
		waitFor("a started service", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
		return started[0];
	}

	/** Stops the service that the app asked the system to stop, as the system does. */
	static void stopRequestedService(ServiceController<MyService> service) throws Exception {
		waitFor("a stopped service", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
		service.destroy();
	}

	/** Turns the hotspot on from its toggle, with the steps of the given config data. */
	static HotspotSettings startHotspot(File data) throws Exception {
		server.setDataFile(data);
		HotspotSettings screen = openScreen();
		screen.onPreferenceChange(screen.findPreference("pref_hotspot_on"), true);
		startRequestedService();
		return screen;
	}

	/** Waits for a start that fails: its worker has ended and its message is shown. */
	static void waitForFailedStart() throws Exception {
		// the worker may not have started yet: wait for the failed start's message too
		waitFor("start failed", () -> ApiClientThread.instance == null && !HotspotController.finishing
				&& ShadowDialog.getLatestDialog() != null);
	}

	static File configWith(String lines) throws Exception {
		File data = File.createTempFile("config", ".properties");
		try (java.io.FileWriter out = new java.io.FileWriter(data)) {
			out.write(lines);
		}
		return data;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
			// the app's delayed steps wait on Robolectric's clock
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The message of the dialog shown last, and marks it read so the next one can show. */
	static String lastDialogMessage() {
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		AppUtils.dialogShowing = false;
		if (dialog == null) {
			return null;
		}
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}
}
