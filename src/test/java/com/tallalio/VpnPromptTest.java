/*
 * Tests the VPN consent flow around a hotspot start. A slow first step keeps the start open while
 * promptVpn asks for consent. Consent starts MyVpnService with a route to extraInfo's host, and
 * refusal or no mobile data ends the start with a dialog. Other tests check that a failed start
 * with vpn=1 makes a reopened screen prompt, and that the certificate prompt hands the raw
 * certificate bytes to the KeyChain installer.
 */
package com.tallalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.security.KeyChain;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import stubs.DeviceServices;

public class VpnPromptTest extends AppTestCase {
	// a start that waits on its first step (A, 9.9 s) while the VPN is prepared; the VPN routes
	// extraInfo's host (a documentation address, never called)
	static final String SLOW_START = "errCode=0\nsteps=A99E01_S01\nextraInfo=192.0.2.10\nwarnings=dev2.hotspot.example\n";

	/**
	 * Waits until the controller is mid-start, with finishing set and a hotspot object present, so
	 * the prompt falls inside the slow step. setPrepareResult makes the prepare step return an
	 * intent, so promptVpn starts it for result, and the given result is then fed back.
	 */
	private HotspotSettings answerVpnPrompt(int result) throws Exception {
		HotspotSettings screen = startHotspot(configWith(SLOW_START));
		waitFor("hotspot start", () -> ApiClientThread.instance != null && ApiClientThread.instance.hotspot != null && HotspotController.finishing);
		ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
		screen.promptVpn();
		idle();
		Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.net.vpn.PREPARE", prompt.getAction());
		shadowOf(screen).receiveResult(prompt, result, null);
		return screen;
	}

	@Test
	public void consentOpensTheVpnUntilTheHotspotIsOn() throws Exception {
		answerVpnPrompt(Activity.RESULT_OK);
		// The service is built from the intent the screen started and given one start command; its
		// VPN settings are recorded in the device stub.
		MyVpnService vpn = Robolectric.buildService(MyVpnService.class, nextStartedService()).create().startCommand(0, 1).get();
		// The first route is a /32 to extraInfo's address.
		assertEquals("192.0.2.10/32", device.vpnConfig.routes.get(0).getDestination().toString());
		waitFor("hotspot on", () -> device.apState == DeviceServices.AP_ENABLED);
		// Once the AP is enabled, the VPN service stops itself.
		waitFor("VPN closed", () -> shadowOf(vpn).isStoppedBySelf());
	}

	@Test
	public void noMobileDataEndsTheVpnSetup() throws Exception {
		// With the stub reporting no mobile data, the start fails after consent with the
		// data-connection message.
		device.mobileData = false;
		answerVpnPrompt(Activity.RESULT_OK);
		waitFor("start end", () -> !HotspotController.finishing);
		assertEquals("Fail to activate hotspot: Data connection not established on this phone.", lastDialogMessage());
	}

	@Test
	public void requiredVpnIsOpenedFromTheScreen() throws Exception {
		startHotspot(configWith("errCode=0\nsteps=D01_S01\nvpn=1\nextraInfo=192.0.2.10\nwarnings=dev2.hotspot.example\n"));
		waitForFailedStart();
		// The failed start's dialog is read before the screen is reopened; the new screen then
		// starts the prepare intent by itself.
		lastDialogMessage();
		ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
		HotspotSettings screen = openScreen();
		Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, null);
		assertEquals(MyVpnService.class.getName(), nextStartedService().getComponent().getClassName());
	}

	@Test
	public void refusalCancelsTheStart() throws Exception {
		// RESULT_CANCELED ends the start with the "VPN Canceled" error.
		answerVpnPrompt(Activity.RESULT_CANCELED);
		waitFor("start end", () -> !HotspotController.finishing);
		assertEquals("Fail to activate hotspot: VPN Canceled", lastDialogMessage());
	}

	@Test
	public void certificatePromptInstallsTheRawCertificate() throws Exception {
		HotspotSettings screen = openScreen();
		screen.promptRedSetup();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog shows the screen's redPrompt text, and accepting it starts the KeyChain
		// install intent for result.
		assertEquals(screen.redPrompt, String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent install = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(KeyChain.createInstallIntent().getComponent(), install.getComponent());
		try (InputStream raw = RuntimeEnvironment.getApplication().getResources().openRawResource(AppUtils.getResourceId("R.raw.beepca"))) {
			// The "CERT" extra holds the bytes of R.raw.beepca unchanged.
			assertArrayEquals(raw.readAllBytes(), install.getByteArrayExtra("CERT"));
		}
	}
}
