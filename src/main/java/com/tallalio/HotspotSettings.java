/*
 * Builds the settings screen for three connection modes plus the hotspot name and password,
 * reflecting state held statically in HotspotController, MyService and ApiClientThread. onCreate
 * registers the activity as AppUtils.settingsActivity so other code, such as the broadcast
 * receiver, can call its public update and prompt methods; most of those post a Runnable to
 * m_handler, so the UI work runs on the thread that built the activity. Toggle clicks start or
 * stop work and usually return false, leaving the checkbox for later updates to set. onDestroy
 * undoes the registration only when this instance is still the registered one.
 */
package com.tallalio;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.trial.TrialTimer;

public class HotspotSettings extends PreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, View.OnLongClickListener {
	/**
	 * Created with the activity, so it is bound to the main looper; every update method posts
	 * through it, which lets callers on other threads change the UI.
	 */
	private Handler m_handler = new Handler();
	TextView m_txtVersion = null;
	ImageView m_imgTitle = null;
	private LinearLayout m_layoutBlueArea = null; 

	TextView m_txtConnected = null;
	TextView m_txtSpeed = null;

	PreferenceCategory m_prefCatTallaLio = null;

	/**
	 * Set by onNewIntent for a view intent whose path lacks the fixed marker string; onCreate
	 * checks it right after handling the launch intent and finishes the activity.
	 */
	private boolean m_closeAfterIntent = false;

	final static int MNU_HELP = 100;
	final static int MNU_PROXY_DISABLE = 101;
	final static int MNU_PROXY_ENABLE = 102;
	final static int MNU_INSTALL_ADDON = 104;
	final static int MNU_HASH_CODE = 105;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK here starts mode 3, the same call the hotspot checkbox makes; any other
		// result starts nothing.
		if (requestCode == 509) {
			if (resultCode == RESULT_OK) {
				MyService.startMode(3);
			}
		} else if (requestCode == 888) { // VPN prepare result
			// The startup check reruns whether or not the user accepted; the outcome is reported
			// to the hotspot only when a client thread and its hotspot exist.
			if (AppUtils.vpnRequired) {
				new StartupCheckThread(this).start(); 
			}
			if (ApiClientThread.instance != null && ApiClientThread.instance.hotspot != null) {
				if (resultCode == RESULT_OK) {
					ApiClientThread.instance.hotspot.postStatus("VPN_PREPARE_OK");
				} else {
					ApiClientThread.instance.hotspot.postStatus("VPN_PREPARE_CANCELED");
				}
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Null or empty yields the fixed placeholder so the password summary is never blank; any other
	 * value is returned unchanged as the summary.
	 */
	final String getPasswordText(String p_password) {
		if (p_password == null || p_password.length() == 0)
			return "(\u672a\u8bbe\u7f6e)";
		return p_password;
	}

	/**
	 * Walks categories recursively; lists show their selected entry and text fields their text,
	 * with the password key routed through getPasswordText. Checkboxes are skipped, so the
	 * summaries set for them earlier in onCreate survive.
	 */
	private void initSummary(Preference p_preference) {
		if (p_preference instanceof PreferenceCategory) {
			PreferenceCategory cat = (PreferenceCategory) p_preference;
			for (int i = 0; i < cat.getPreferenceCount(); i++) {
				initSummary(cat.getPreference(i));
			}
		} else if (p_preference instanceof ListPreference) {
			p_preference.setSummary(((ListPreference) p_preference).getEntry());
		} else if (p_preference instanceof EditTextPreference) {
			EditTextPreference etp = (EditTextPreference) p_preference;
			if (p_preference.getKey().equals("pref_hotspot_password")) {
				p_preference.setSummary(getPasswordText(etp.getText()));
			} else {
				p_preference.setSummary(etp.getText());
			}
		}
	}

	/**
	 * Does nothing for keys already removed from the screen, since findPreference then returns
	 * null.
	 */
	private void removePrefItemListener(String p_key) {
		Preference pref = findPreference(p_key);
		if (pref != null) {
			pref.setOnPreferenceChangeListener(null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrialTimer.start(this);

		// Registered first, so AppUtils and other classes see this screen from here on, even if
		// initialization later returns early.
		AppUtils.settingsActivity = this;
		AppUtils.init();
		AppUtils.updateServiceState();
		// The file name must be set before the preference XML is inflated, or the preferences
		// would bind to the default shared preferences file.
		getPreferenceManager().setSharedPreferencesName("Hotspot");
		addPreferencesFromResource(AppUtils.getResourceId("R.xml.hotspotprefs"));

		setContentView(AppUtils.getResourceId("R.layout.main"));
		m_txtVersion = (TextView) findViewById(AppUtils.getResourceId("R.id.txtVersion"));
		m_imgTitle = (ImageView) findViewById(AppUtils.getResourceId("R.id.imgTitle"));
		m_layoutBlueArea = (LinearLayout) findViewById(AppUtils.getResourceId("R.id.layoutBlueArea"));
		m_txtConnected = (TextView) findViewById(AppUtils.getResourceId("R.id.txtConnected"));
		m_txtSpeed = (TextView) findViewById(AppUtils.getResourceId("R.id.txtSpeed"));

		m_imgTitle.setOnLongClickListener(this);


		try {
			// Shows only the last digit of versionCode: majorVersion 4 with versionCode 127 gives
			// "Version 4.7 ". The current versionCode is then stored under verCode; any failure
			// here is ignored.
			m_txtVersion.setText("Version " + AppUtils.majorVersion + "." + AppUtils.versionCode % 10 + " ");
			AppUtils.getIntPref("verCode");
			AppUtils.setIntPref("verCode", AppUtils.versionCode);
		} catch (Exception ex) {
		}

		// One-shot flag: it is cleared after the message is posted, so the message appears again
		// only if something sets the flag again.
		if (AppUtils.getBoolPref("pref_show_timeout_msg")) {
			showTimeoutMsg();
			AppUtils.setBoolPref("pref_show_timeout_msg", false);
		}

		// On failure onCreate stops here, so no listeners are attached and the launch intent is
		// not handled, while the activity stays registered globally.
		if (!HotspotController.initialize()) {
			AppUtils.showMessage("Fail to init");
			return;
		}

		SharedPreferences prefs = this.getPreferenceScreen().getSharedPreferences();

		m_prefCatTallaLio = (PreferenceCategory) findPreference("wifiCategory");
		PreferenceCategory cat2 = (PreferenceCategory) findPreference("pdanetCategory");

		// TallaLio settings
		if (!AppUtils.tallalioAllowed)
		{
			// Without hotspot permission its three preferences are removed and only the link stays
			// clickable; with it, the link is removed and the checkbox, password and SSID get this
			// activity as change listener.
			m_prefCatTallaLio.removePreference(findPreference("pref_hotspot_on"));
			m_prefCatTallaLio.removePreference(findPreference("pref_hotspot_password"));
			m_prefCatTallaLio.removePreference(findPreference("pref_hotspot_ssid"));

			Preference newLink = findPreference("pref_tallalio_link");
			newLink.setOnPreferenceClickListener(new TallaLioLinkClickListener(this));
		} else {
			if (findPreference("pref_tallalio_link") != null) {
				m_prefCatTallaLio.removePreference(findPreference("pref_tallalio_link"));
			}

			CheckBoxPreference tallalio = (CheckBoxPreference) findPreference("pref_hotspot_on");
			// Summary priority: running shows on; otherwise finishing shows turning on, cleaningUp
			// shows turning off, and neither shows off.
			if (HotspotController.hotspotOn) {
				tallalio.setChecked(true);
				tallalio.setSummary(MyService.getModeString(3, "on"));
			} else {
				tallalio.setChecked(false);
				if (HotspotController.finishing) {
					tallalio.setSummary("Turning on...");
				} else if (HotspotController.cleaningUp) {
					tallalio.setSummary("Turning off...");
				} else {
					tallalio.setSummary(MyService.getModeString(3, "off"));
				}
			}
			tallalio.setOnPreferenceChangeListener(this);

			findPreference("pref_hotspot_password").setOnPreferenceChangeListener(this);
			findPreference("pref_hotspot_ssid").setOnPreferenceChangeListener(this);
			EditTextPreference ssid = (EditTextPreference) findPreference("pref_hotspot_ssid");
			// The default name is replaced with a generated one ending in two digits of the clock,
			// e.g. currentTimeMillis() % 100 of 1234507 gives 07. The change listener is not
			// registered yet, so this write fires no callback.
			if (ssid.getText().equals("AndroidAP")) {
				ssid.setText(String.format("TallaLio%02d", System.currentTimeMillis() % 100));
			}
		}

		// PdaNet settings
		if (!AppUtils.pdanetAllowed) {
			// Same pattern as the hotspot category: remove the two toggles and keep the link when
			// not allowed, else drop the link and sync each checkbox with MyService.
			cat2.removePreference(findPreference("pref_btdun_on"));
			cat2.removePreference(findPreference("pref_usb_on"));

			Preference newLink = findPreference("pref_pdanet_link");
			newLink.setOnPreferenceClickListener(new PdaNetClickListener(this));
		} else {
			if (findPreference("pref_pdanet_link") != null) {
				cat2.removePreference(findPreference("pref_pdanet_link"));
			}

			CheckBoxPreference btdun = (CheckBoxPreference) findPreference("pref_btdun_on");
			if (MyService.isBluetoothActive()) {
				btdun.setChecked(true);
				btdun.setSummary(MyService.getModeString(2, "on"));
			} else {
				btdun.setChecked(false);
				btdun.setSummary(MyService.getModeString(2, "off"));
			}
			btdun.setOnPreferenceChangeListener(this);

			CheckBoxPreference usb = (CheckBoxPreference) findPreference("pref_usb_on");
			if (MyService.isUsbActive()) {
				usb.setChecked(true);
				usb.setSummary(MyService.getModeString(1, "on"));
			} else {
				usb.setChecked(false);
				usb.setSummary(MyService.getModeString(1, "off"));
			}
			usb.setOnPreferenceChangeListener(this);
		}

		// Registered only after the programmatic setChecked and setText calls above, so those
		// writes do not come back through onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);

		for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(this.getPreferenceScreen().getPreference(i));
		}

		// Runs only when the hotspot preferences are present and manual config is on; onResume
		// repeats it without the tallalioAllowed check.
		if (AppUtils.tallalioAllowed && HotspotController.useManualConfig) {
			updateManualSettingsUI();
		}

		Preference purchase = findPreference("pref_purchase");
		purchase.setOnPreferenceClickListener(new PurchaseClickListener(this));

		// Restores full-screen, the connection list and speed from an already running hotspot, so
		// reopening the screen shows its current state.
		if (ApiClientThread.instance != null && ApiClientThread.instance.hotspot != null) {
			if (ApiClientThread.instance.hotspot.fullScreenSet) {
				setFullScreen(true);
			}
			if (ApiClientThread.instance.hotspot.connectedClients.size() > 0) {
				updateConnections();
			}
			if (MyService.instance != null && MyService.instance.maxSpeed > 0) {
				updateSpeed(MyService.instance.maxSpeed);
			}
		}

		// The launch intent goes through the same path as later intents; a view intent without the
		// marker path closes the screen at once.
		Intent i = this.getIntent();
		if (i != null) {
			m_closeAfterIntent = false;
			onNewIntent(i);
			if (m_closeAfterIntent) {
				this.finish();
			}
		}

		if (AppUtils.vpnRequired) {
			promptVpn();
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu p_menu) {
		// Rebuilt on each open so the proxy item reflects the current proxy pref and addon install
		// state.
		p_menu.clear();
		super.onPrepareOptionsMenu(p_menu);

		p_menu.add(0, MNU_HELP, 0, "Help").setIcon(AppUtils.getResourceId("R.drawable.help"));
		if (AppUtils.productName.equals("TallaLio")) {
			if (AppUtils.isAddonInstalled()) {
				if (AppUtils.getBoolPref("proxy")) {
					p_menu.add(0, MNU_PROXY_DISABLE, 0, "Disable Proxy").setIcon(AppUtils.getResourceId("R.drawable.proxy"));
				} else {
					p_menu.add(0, MNU_PROXY_ENABLE, 0, "Enable Proxy").setIcon(AppUtils.getResourceId("R.drawable.proxy"));
				}
			} else {
				p_menu.add(0, MNU_INSTALL_ADDON, 0, "Install AddOn").setIcon(AppUtils.getResourceId("R.drawable.download"));
			}
		}
		p_menu.add(0, MNU_HASH_CODE, 0, "Hash代码").setIcon(AppUtils.getResourceId("R.drawable.tag"));
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A newer instance may already have replaced the global; only the registered one
		// unregisters, so the newer one keeps its listeners.
		if (AppUtils.settingsActivity == this) {
			unregisterListeners();
			AppUtils.settingsActivity = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume, not only in onCreate, so the purchase state, category title
		// and manual settings follow changes made while the screen was hidden.
		AppUtils.refreshPurchaseState();
		updateAddOn();
		if (HotspotController.useManualConfig) {
			updateManualSettingsUI();
		}
	}

	@Override
	public void onNewIntent(Intent p_intent) {
		// Ignored once the global is cleared. For a view intent the result is set to canceled; a
		// path containing the marker past index 0 shows the desktop-client note and keeps the
		// screen, anything else requests closing.
		if (AppUtils.settingsActivity != null && p_intent != null) {
			String action = p_intent.getAction();
			if (action != null) {
				if (action.endsWith(".action1")) {
					if (AppUtils.pdanetAllowed) {
						MyService.postModeStart(1);
					}
				} else if (action.equals(Intent.ACTION_VIEW)) {
					this.setResult(RESULT_CANCELED);
					String fullPath = p_intent.getData().getPath();
					if (fullPath.indexOf("PdaNet") > 0) {
						AppUtils.showMessage("PdaNet desktop client has been saved on your phone storage under the downloads directory. Please connect your phone in Media Device mode or Storage mode and install it from the computer side.");
					} else {
						m_closeAfterIntent = true;
					}
				}
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem p_item) {
		boolean handled = false;
		switch (p_item.getItemId()) {
		case MNU_HELP:
			// The help link carries HotspotController.pendingInfo and the version code as query
			// parameters.
			Uri uri = Uri.parse("http://hotspot-app.example/help.php?hashTag=" + HotspotController.pendingInfo
					+ "&ver=" + AppUtils.versionCode);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			handled = true;
			break;

		case MNU_PROXY_ENABLE:
			// Enabling needs an active hotspot, and the proxy and hideTether prefs always change
			// together, followed by a broadcast to the addon; disabling reverses all three with no
			// check.
			if (!MyService.isHotspotActive()) {
				AppUtils.showMessage("Please activate WiFi Hotspot first before enabling Web Proxy");
			} else {
				AppUtils.showMessage("Web Proxy is enabled. Please set the Proxy Server address of your computer browser to \n"
						+ AppUtils.ipToString(HotspotController.getIpAddressCode())
						+ " port 8000\n\nThis may also hide your tether usage. Some web sites may not load properly when using proxy.");
				AppUtils.setBoolPref("proxy", true);
				AppUtils.setBoolPref("hideTether", true);
				AppUtils.sendAddonBroadcast(true);
			}
			handled = true;
			break;

		case MNU_PROXY_DISABLE:
			AppUtils.setBoolPref("proxy", false);
			AppUtils.setBoolPref("hideTether", false);
			AppUtils.sendAddonBroadcast(false);
			handled = true;
			break;

		case MNU_INSTALL_ADDON:
			uri = Uri.parse("http://hotspot-app.example/addon.php?ver=" + AppUtils.versionCode);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			handled = true;
			break;

		case MNU_HASH_CODE:
			// When the stored user hash code is LOG or LOG2 and the matching buffer is non-empty,
			// that buffer is sent as a report before the dialog opens. The dialog shows the server
			// hash tag as its message and an edit field pre-filled with the user hash code, saved
			// by SaveHashCodeClickListener.
			String pref = AppUtils.getPref("pref_user_hash_code", false);
			if (pref.equals("LOG") && HotspotController.statusMessage.length() > 0) {
				AppUtils.sendReport("routeLog", HotspotController.statusMessage);
			} else if (pref.equals("LOG2") && HotspotController.logBuffer.length() > 0) {
				AppUtils.sendReport("connLog", HotspotController.logBuffer);
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Hash代码(不要更改)");
			alert.setMessage(AppUtils.getPref("pref_server_hash_tag", false));
			final EditText input = new EditText(this);

			// Set an EditText view to get user input 
			alert.setPositiveButton("好的", new SaveHashCodeClickListener(this, input));
			alert.setNegativeButton("取消", new CancelDialogListener(this));
			final AlertDialog alertDlg = alert.create();
			// The view is set on the created dialog with 20-pixel spacing on each side.
			alertDlg.setView(input, 20, 20, 20, 20);
			input.setText(AppUtils.getPref("pref_user_hash_code", false));
			
			alertDlg.show();
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public boolean onPreferenceChange(Preference p_pref, Object p_newValue) {
		// Returning false keeps the checkbox unchanged; the real state arrives later through
		// updateToggle or the pref listener. For the hotspot, a stop request while cleaningUp
		// falls through to true and lets the box uncheck. A value matching the current state also
		// returns true.
		if (p_pref.getKey().equals("pref_hotspot_on")) {
			boolean checked = ((Boolean) p_newValue).booleanValue();
			boolean on = HotspotController.hotspotOn;
			if (checked && !on) // -> on
			{
				if (HotspotController.finishing) {
					AppUtils.showMessage("Hotspot is still starting, please wait...");
					return false;
				}
				MyService.startMode(3);
				return false;
			} else if (!checked && on) // -> off
			{
				if (!HotspotController.cleaningUp) {
					ApiClientThread.stopHotspot();
					return false;
				}
			}
		} else if (p_pref.getKey().equals("pref_btdun_on")) {
			boolean checked = ((Boolean) p_newValue).booleanValue();
			if (checked && !MyService.isBluetoothActive()) {
				MyService.startMode(2);
				return false;
			} else if (!checked && MyService.isBluetoothActive()) {
				// Stopping Bluetooth or USB stops the whole MyService.
				stopService(new Intent(this, MyService.class));
				return false;
			}
		} else if (p_pref.getKey().equals("pref_usb_on")) {
			boolean checked = ((Boolean) p_newValue).booleanValue();
			if (checked && !MyService.isUsbActive()) {
				startUsbMode();
				return false;
			} else if (!checked && MyService.isUsbActive()) {
				stopService(new Intent(this, MyService.class));
				return false;
			}
		} else if (p_pref.getKey().equals("pref_hotspot_password")) {
			String pw = (String) p_newValue;
			// Empty is accepted; 1 to 7 characters are rejected, e.g. "abc1234" but not
			// "abc12345". The SSID below has no empty exception: any name under 6 characters is
			// refused.
			if (pw.length() != 0 && pw.length() < 8) {
				AppUtils.showMessage("Please enter at least 8 characters");
				return false;
			}
		} else if (p_pref.getKey().equals("pref_hotspot_ssid")) {
			String newSsid = (String) p_newValue;
			if (newSsid.length() < 6) {
				AppUtils.showMessage("Please enter at least 6 characters for network name");
				return false;
			}
		}
		return true;
	}

	private void startUsbMode() {
		// USB mode starts only when the system ADB_ENABLED setting is above 0; otherwise a dialog
		// offers the settings screen and nothing starts.
		if (android.provider.Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.ADB_ENABLED, 0) > 0) {
			MyService.startMode(1);
		} else {
			new AlertDialog.Builder(this)
			.setMessage(
					"USB mode requires the USB Debugging setting to be enabled on your phone. Please select \"Go to Settings\" then check \"USB Debugging\". "
							+ "Try to turn on PdaNet again after this is done.")
							.setPositiveButton("Go to Settings", new GoToSettingsListener(this)).show();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences p_prefs, String p_key) {

		Preference pref = findPreference(p_key);

		// Keys with no preference on the screen, such as removed ones, are ignored.
		if (pref == null) {
			return;
		}

		if (p_key.equals("pref_hotspot_on") || p_key.equals("pref_btdun_on")
				|| p_key.equals("pref_usb_on")) {
			// Toggle summaries follow the stored boolean through modeFromPref; the step2 key shows
			// a dialog instead of a summary, and any other key falls back to its string value.
			int mode = MyService.modeFromPref(p_key);
			if (p_prefs.getBoolean(p_key, false)) {
				pref.setSummary(MyService.getModeString(mode, "on"));
			} else {
				pref.setSummary(MyService.getModeString(mode, "off"));
			}
		} else if (p_key.equals("pref_hotspot_password")) {
			pref.setSummary(getPasswordText(p_prefs.getString(p_key, "")));
		} else if (p_key.equals("pref_hotspot_step2")) {
			new AlertDialog.Builder(this)
			.setMessage(AppUtils.step2Message).setPositiveButton("OK", null).show();
		} else if (pref instanceof ListPreference) {
			pref.setSummary(((ListPreference) pref).getEntry());
		} else {
			pref.setSummary(p_prefs.getString(p_key, ""));
		}
	}

	/**
	 * Called from onDestroy; detaches what onCreate attached so the preference file no longer
	 * calls back into a destroyed activity.
	 */
	public void unregisterListeners() {
		removePrefItemListener("pref_btdun_on");
		removePrefItemListener("pref_usb_on");
		removePrefItemListener("pref_hotspot_on");
		removePrefItemListener("pref_hotspot_password");
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * These wrappers may be called off the UI thread; each only posts a Runnable, so the call
	 * returns before the UI changes.
	 */
	public void updateToggle(int p_mode, boolean p_state) {
		m_handler.post(new ToggleUpdater(this, p_mode, p_state));
	}

	public void setFullScreen(boolean p_state) {
		m_handler.post(new FullScreenUpdater(this, p_state));
	}

	public void updateConnections() {
		m_handler.post(new ConnectionsUpdater(this));
	}

	/**
	 * Titles the first category: with the product check it adds the installed addon version when
	 * getInstalledVersionCode returns a positive value; without hotspot permission it uses the
	 * first package's version name and falls back to the second when that is empty.
	 */
	public void updateAddOn() {
		PreferenceCategory prefCatTallaLio = (PreferenceCategory) findPreference("wifiCategory");
		String name;
		if (AppUtils.productName.equals("TallaLio")) {
			name = "WiFi模式";
			if (AppUtils.getInstalledVersionCode("com.tallalio.addon", 1902) > 0) {
				name += " (addon v" + AppUtils.getInstalledVersionCode("com.tallalio.addon", 1902) + ")";
			}
		} else if (!AppUtils.tallalioAllowed) {
			name = AppUtils.getInstalledVersionName("com.tallalio");
			if (name.length() == 0) {
				name = AppUtils.getInstalledVersionName("com.tallalio2");
			}
			name = "TallaLio " + name;
		} else {
			name = "TallaLio";
		}
		prefCatTallaLio.setTitle(name);
	}

	public void updateSpeed(int p_total) {
		m_handler.post(new SpeedDisplayRunnable(this, p_total));
	}

	public void updateBytes(boolean p_isSent, int p_deltaMb, int p_deltaKb) {
		m_handler.post(new BytesUpdater(this, p_isSent, p_deltaMb, p_deltaKb));
	}

	public void updateManualSettingsUI() {
		m_handler.post(new HotspotPrefsRunnable(this));
	}

	public void updatePurchaseLabel() {
		m_handler.post(new UpdatePurchaseTitleRunnable(this));
	}

	public void updateStringPref(String p_key, String p_value) {
		m_handler.post(new StringPrefUpdater(this, p_key, p_value));
	}

	public void updateSummary(String p_key, String p_value) {
		m_handler.post(new SummaryUpdater(this, p_key, p_value));
	}

	public void showTimeoutMsg() {
		m_handler.post(new UsageLimitDialogRunnable(this));
	}

	/**
	 * Returns true only when the dialog is shown. With askDesktopClient off, the installed pref is
	 * set so later calls return false without asking.
	 */
	public boolean promptDesktop() {

		if (AppUtils.getBoolPref("clientInstalled5") == false) {
			if (AppUtils.askDesktopClient) {
				new AlertDialog.Builder(this)
				.setMessage(
						"USB mode is now activated on your phone! On the computer side you will need PdaNet Desktop client 4.0 or above in order to connect Internet. Do you want to download it from our website?")
						.setPositiveButton("Yes. Let me download", new OpenWebsiteListener(this))
						.setNegativeButton("No. Already installed", new MarkInstalledListener(this)).show();
				return true;
			} else {
				AppUtils.setBoolPref("clientInstalled5", true); // only prompted once
				return false;
			}
		} else {
			return false;
		}
	}

	public void promptRedSetup() {
		m_handler.post(new InstallCertRunnable(this));
	}

	public void promptVpn() {
		m_handler.post(new PrepareVpnRunnable(this));
	}

	String redPrompt = "To enable WiFi hotspot on this system TallaLio needs to install a certificate and open a VPN connection for a few seconds. This is only used by the TallaLio app but you should only install if you trust TallaLio. \n\nIt may also prompt you to set a screen lock first and Pattern Lock is recommended.";

	/**
	 * Skipped once the named pref is true; ShowAlertTask receives the pref name along with the
	 * message.
	 */
	public void alertWithNotShowAgain(String p_pref, String p_message) {
		if (AppUtils.getBoolPref(p_pref) == false) {
			m_handler.post(new ShowAlertTask(this, p_message, p_pref));
		}
	}

	/**
	 * Long-pressing the title image starts SaveAddressThread; returning true consumes the event.
	 */
	@Override
	public boolean onLongClick(View p_view) {
		new SaveAddressThread(this).start();
		return true;
	}

	int m_prevSent = 0;
	int m_prevRecv = 0;
}
