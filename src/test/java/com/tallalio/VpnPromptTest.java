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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

public class VpnPromptTest extends AppTestCase {
	// a start that waits on its first step (A, 9.9 s) while the VPN is prepared
	static final String SLOW_START = "errCode=0\nsteps=A99E01_S01\nextraInfo=dev.hotspot.example\nwarnings=dev2.hotspot.example\n";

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
	public void consentGoesOnWithTheVpnSetup() throws Exception {
		answerVpnPrompt(Activity.RESULT_OK);
		// Robolectric's SDK 35 refuses the legacy route call, so the setup's own error ends the start
		waitFor("start end", () -> !HotspotController.finishing);
		assertEquals("Fail to activate hotspot: Data connection permission error on this phone.", lastDialogMessage());
	}

	@Test
	public void refusalCancelsTheStart() throws Exception {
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
		assertEquals(screen.redPrompt, String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent install = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(KeyChain.createInstallIntent().getComponent(), install.getComponent());
		try (InputStream raw = RuntimeEnvironment.getApplication().getResources().openRawResource(AppUtils.getResourceId("R.raw.beepca"))) {
			assertArrayEquals(raw.readAllBytes(), install.getByteArrayExtra("CERT"));
		}
	}
}
