/*
 * Tests the registration activity that the purchase preference opens: its field checks, a serial
 * the test server does not verify, and its purchase button. Also tests the usage-limit dialog,
 * which leads to the same purchase page. The activity is built from the intent the screen started
 * and kept in a field that verify() uses.
 */
package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RegistrationTest extends AppTestCase {
	/**
	 * Set by the first test before verify() is called; it stays null in the other test.
	 */
	private RegisterActivity register;

	/**
	 * Fills both fields, taps Verify and returns the latest dialog's message, which for these
	 * inputs is the refusal text.
	 */
	private String verify(String email, String serial) {
		((EditText) register.findViewById(AppUtils.getResourceId("R.id.txtEmail"))).setText(email);
		((EditText) register.findViewById(AppUtils.getResourceId("R.id.txtSerial"))).setText(serial);
		register.findViewById(AppUtils.getResourceId("R.id.btnVerify")).performClick();
		idle();
		// getLatestDialog returns the newest dialog, so a call that shows no new dialog would
		// return the previous message.
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void registrationRefusesBadInputAndUnverifiedSerial() throws Exception {
		HotspotSettings screen = openScreen();
		screen.findPreference("pref_purchase").getOnPreferenceClickListener().onPreferenceClick(screen.findPreference("pref_purchase"));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		register = Robolectric.buildActivity(RegisterActivity.class, opened).setup().get();

		assertEquals("Please enter your email address used for the purchase.", verify("", "AB12"));
		// The double quote makes the address invalid even though it contains an @.
		assertEquals("Invalid email address.", verify("a\"b@example.com", "AB12"));
		// A serial of 3 characters, one short of the 4 asked for.
		assertEquals("Please enter the last 4 characters of your PdaNet serial code.", verify("me@example.com", "AB1"));

		// Cleared so the wait below cannot match the previous refusal dialog at once.
		ShadowDialog.reset();
		((EditText) register.findViewById(AppUtils.getResourceId("R.id.txtEmail"))).setText("me@example.com");
		((EditText) register.findViewById(AppUtils.getResourceId("R.id.txtSerial"))).setText("AB12");
		register.findViewById(AppUtils.getResourceId("R.id.btnVerify")).performClick();
		// ProgressDialog extends AlertDialog, so it is excluded to skip the progress shown while
		// the server answers.
		waitFor("licence answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		assertEquals("Fail to verify your serial code. Please make sure there is no typo.",
				String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		// A failed check leaves the purchase state at the fresh-install 10 and "pnhash" empty.
		assertEquals(10, AppUtils.purchaseState);
		assertEquals("", AppUtils.getPref("pnhash", false));

		register.findViewById(AppUtils.getResourceId("R.id.btnPurchase")).performClick();
		Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(buy.getDataString().startsWith("http://store.example/buy"));
	}

	@Test
	public void usageLimitDialogLeadsToThePurchase() throws Exception {
		HotspotSettings screen = openScreen();
		// Called directly instead of reaching the usage limit; its positive button opens the buy
		// page as a view intent.
		screen.showTimeoutMsg();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("Usage limit reached in free mode."));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertTrue(buy.getDataString().startsWith("http://store.example/buy"));
	}
}
