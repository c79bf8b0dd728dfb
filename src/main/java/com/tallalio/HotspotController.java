/*
 * Runs a Wi-Fi hotspot on Android by calling hidden platform service methods through reflection on
 * the network-management, connectivity and Wi-Fi service interfaces that initialize() looks up. A
 * start run splits the static response script into a start list and a stop list of steps.
 * runNextStep performs the current step, chosen by its character, and then usually posts a
 * WifiEnableCheckTask through scheduleStep. The start phase ends in onStartDone; cleanup sets
 * stopIndex to 0 and walks the stop list the same way, ending in onStopDone. Static fields hold
 * the service handles, interface names and AP configuration, while instance flags record which
 * side effects (receiver, tethering, NAT, locks) must be undone.
 */
package com.tallalio;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.INetworkManagementEventObserver;
import android.net.TrafficStats;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HotspotController {
	/**
	 * Set by initialize(); until then, every reflective helper that uses it throws, and most of
	 * them swallow that exception and return their failure value.
	 */
	public static Object netManager = null;
	static Object wifiService = null;
	public static WifiManager wifiManager = null;
	public static ConnectivityManager connectivityManager = null;
	private static Object connService = null;
	public static TelephonyManager telephonyManager = null;
	public static boolean isRunning = false;
	public static String statusMessage = "";
	public static String errorMessage = "";
	/**
	 * These pieces build interface names and addresses at run time, for example wlanPrefix plus
	 * "an0" gives "wlan0", and wlanPrefix plus "0.1" gives "wl0.1".
	 */
	private static String zeroString = "0";
	private static String wlanPrefix = "wl";
	static String pppPrefix = "ppp";
	static String rmnetPrefix = "rmnet";
	static String pdpPrefix = "pdp";
	private static String wimaxPrefix = "wimax";
	private static String uwbPrefix = "uwbr";
	/**
	 * Default only; initialize() replaces it with the wifi.interface system property, or with ""
	 * if the reflective property lookup fails.
	 */
	public static String wifiInterface = wlanPrefix + "an0";
	/**
	 * Default hotspot interface; initialize() reloads it from the ap_iface preference and falls
	 * back to "wl0.1" when that preference is empty.
	 */
	public static String hotspotInterface = wlanPrefix + "0.1";
	public static String tetherIfaces = "";
	/**
	 * Upstream (mobile) interface passed to enableNat/disableNat; findTetherInterface overwrites
	 * it with the first matching interface it finds.
	 */
	public static String upstreamInterface = pppPrefix + "0";
	public static int lastStatus = -1;
	public static boolean starting = false;
	private static WifiConfiguration apConfig = null;
	/**
	 * The three prefixes evaluate to "255.", "43." and "42."; the 43 and 42 variants select
	 * between the two 192.168.x subnets used below.
	 */
	private static String octet255Prefix = String.valueOf(255) + ".";
	private static String octet43Prefix = String.valueOf(43) + ".";
	private static String octet42Prefix = String.valueOf(42) + ".";
	/**
	 * Evaluates to "8.8"; dnsServers combines it into the two forwarder addresses.
	 */
	private static String dnsPrefix = String.valueOf(8) + "."
			+ String.valueOf(8);
	/**
	 * Evaluates to "192.168."; dhcpRanges and localAddress build on it.
	 */
	private static String subnetPrefix = String.valueOf(192) + "."
			+ String.valueOf(168) + ".";
	private static String netmask = octet255Prefix + octet255Prefix + zeroString
			+ ".0";
	public static String response = "";
	public static String pendingInfo = "";
	public static boolean waitOnCleanup = false;
	public static boolean manualMode = false;
	public static boolean useManualConfig = false;
	public static String extraInfo = "";
	public static String stopInfo = "";
	public static String warnings = "";
	static long startTime = 0;
	public static boolean cleaningUp = false;
	public static boolean finishing = false;
	public static boolean hotspotRunning = false;
	private static boolean serverConfigSaved = false;
	static boolean hotspotOn = false;
	public static String logBuffer = "";
	private static String networkCapitalized = "Network";
	private static String networkLower = "network";
	private static String tetherWord = "Tether";
	private static String forwardWord = "Forward";
	private static String pointWord = "Point";
	private static String wifiCapitalized = "Wifi";
	private static String wifiLower = "wifi";
	private static String wifiUpper = "WIFI";
	private static String wifiTitle = "Wifi";
	private static String mobileWord = "Mobile";
	public static String interfaceCapitalized = "Interface";
	private static String interfaceLower = "interface";
	static String enableLower = "enable";
	private static String enableCapitalized = "Enable";
	private static String disableLower = "disable";
	static String ipUpper = "IP";
	private static String ipTitle = "Ip";
	private static String ipLower = "ip";
	private static String maxWord = "max";
	private static String dhcpTitle = "Dhcp";
	private static String dhcpUpper = "DHCP";
	private static String netmaskWord = "netmask";
	private static String startWord = "Start";
	private static String endWord = "End";
	public static String apUpper = "AP";
	public static String apTitle = "Ap";
	public static String apLower = "ap";
	private static String stateWord = "STATE";
	private static String timeWord = "Time";
	private static String clientWord = "Client";
	private static String modelWord = "model";
	private static String dotI = ".I";
	private static String getWord = "get";
	private static String listWord = "List";
	private static String insmodCommand = "invoke insmod";
	private static String kernelHookFormat = "hook into kernel res=%d";
	private static String superUserMessage = "r" + "u"
			+ "n" + " " + "a" + "s" + " " + "s"
			+ "u" + "p" + "e" + "r" + " " + "u"
			+ "s" + "e" + "r" + " " + "s"
			+ "u" + "c" + "c" + "e" + "e" + "d";
	/**
	 * Builds "android.net.wifi.WIFI_AP_STATE_CHANGED", the action sent by the broadcast steps in
	 * runNextStep.
	 */
	static String statusAction = "android.net.wifi." + wifiUpper + "_" + apUpper
			+ "_" + stateWord + "_CHANGED";
	/**
	 * Filled by initialize() only for the two recognised manufacturers; when it stays null,
	 * refreshConnectedDevices cannot poll and clients come only from handleDhcpMessage.
	 */
	static Method connectedDevicesMethod = null;
	/**
	 * 1 means the polled method returns a List of device objects, 2 means it returns a
	 * space-separated string of MACs, and 0 means no poll method. handleDhcpMessage ignores DHCP
	 * lines when this is 1.
	 */
	static int vendorType = 0;
	/**
	 * Registered with the network-management service in initialize() unless the model check skips
	 * it.
	 */
	private static INetworkManagementEventObserver.Stub interfaceObserver = new InterfaceEventObserver();
	static String catCommand = "cat";
	/**
	 * Each character is one step code in the server-supplied step script; runNextStep compares
	 * currentStep.state against these. The codes are case-sensitive, so 'A' and 'a' are different
	 * steps.
	 */
	private char stepWifiOff = 'A';
	private char stepInterfaceDown = 'a';
	char stepWifiIdle = 'B';
	private char stepDisconnectClients = 'C';
	private char stepDisconnectAlt = 'c';
	private char stepStopHotspot = 'D';
	private char stepAwaitWifiAlt = 'd';
	char stepEnableHotspot = 'E';
	char stepVpnPrompt = 'e';
	private char stepSetInterface = 'F';
	private char stepFullScreen = 'f';
	private char stepEnableTether = 'G';
	private char stepManualSettings = 'g';
	private char stepDisconnectWifi = 'H';
	private char stepCheckWifi = 'h';
	private char stepRegisterReceiver = 'J';
	private char stepNatOn = 'j';
	private char stepRefreshAddr = 'K';
	private char stepMarkReady = 'k';
	private char stepDhcpServer = 'L';
	private char stepSetProfile = 'l';
	private char stepStopWait = 'M';
	private char stepAfterNat = 'm';
	private char stepDelayedStart = 'N';
	private char stepManualSettingsAlt = 'n';
	private char stepDataOn = 'O';
	private char stepDataOff = 'o';
	private char stepBroadcastState = 'P';
	private char stepStopAp = 'R';
	private char stepStopIface = 'S';
	private char stepDisableNat = 'T';
	private char stepEnableWifiAlt = 'U';
	char stepEnableWifi = 'V';
	private char stepEnableNat = 'W';
	private char stepSetChannel = 'X';
	private char stepSetConfig = 'x';
	/**
	 * Step being executed; runNextStep resets it to null first, and scheduleStep reads its
	 * attempts value as the delay.
	 */
	StepState currentStep;
	private boolean tetheringOn = false;
	private boolean broadcastedState = false;
	boolean addonRunning = false;
	private String[] dhcpRanges = {
			new StringBuilder(subnetPrefix).append(octet43Prefix)
					.append("100").toString(),
			new StringBuilder(subnetPrefix).append(octet43Prefix)
					.append(String.valueOf(254)).toString() };
	private String[] dhcpRangesAlt = {
			new StringBuilder(subnetPrefix).append(octet42Prefix)
					.append("100").toString(),
			new StringBuilder(subnetPrefix).append(octet42Prefix)
					.append(String.valueOf(254)).toString() };
	private String localAddress = new StringBuilder(subnetPrefix).append(
			octet43Prefix).append(String.valueOf(1)).toString();
	private String localAddressAlt = new StringBuilder(subnetPrefix).append(
			octet42Prefix).append(String.valueOf(1)).toString();
	private String[] dnsServers = { new StringBuilder(dnsPrefix).append(".")
			.append(dnsPrefix).toString(), new StringBuilder(dnsPrefix)
			.append(".4.").append(String.valueOf(4)).toString() };
	/**
	 * Holds ServerInfo entries keyed by label, which is the upper-case MAC; it is updated both by
	 * polling and by DHCP messages.
	 */
	public ArrayList connectedClients = new ArrayList();
	BroadcastReceiver connectivityReceiver = new TetherConnectivityReceiver(
			this);
	public boolean wifiReceiverRegistered = false;
	public boolean fullScreenSet = false;
	private boolean bridgeReady = false;
	boolean stopAfterStep = false;
	private boolean needsHostapdCheck = false;
	private boolean skipDisconnect = false;
	/**
	 * Created when the controller is constructed, so construction must happen on a thread with a
	 * Looper; all step, retry and timeout tasks run on that thread.
	 */
	public Handler handler = new Handler();
	/**
	 * Only the most recently posted step task is kept here, so cleanup can cancel the latest one
	 * only.
	 */
	Runnable stepRunnable = null;
	Runnable trafficRunnable = null;
	Runnable nextStepRunnable = null;
	Runnable timeoutRunnable = null;
	/**
	 * Parsed from the first half of response; together with startIndex it drives the start phase.
	 */
	private List startSteps = null;
	int startIndex = 0;
	boolean natEnabled = false;
	/**
	 * stopIndex is -1 during the start phase (set by startHotspot) and counts from 0 once cleanup
	 * begins the stop phase.
	 */
	private List stopSteps = null;
	int stopIndex = 0;
	int retryCount = 0;
	private boolean wifiWasEnabled = false;
	/**
	 * Byte counters captured when traffic monitoring starts; waitForTraffic measures the traffic
	 * since then against these.
	 */
	long lastTxBytes = 0;
	long lastRxBytes = 0;
	public PowerManager.WakeLock wakeLock = null;
	public WifiManager.WifiLock wifiLock = null;
	public String launchedFrom = "";
	private String logFileName = "main";

	/**
	 * Writes a "Hash dump" header followed by the characters of a random UUID as hex values, 16
	 * per line, to /<productName>/log/main. It holds an exclusive file lock during the write, and
	 * any I/O failure is silently ignored.
	 */
	private void writeDebugLog() {
		try {
			File logFile = new File("/" + AppUtils.productName
					+ "/log/" + logFileName);
			FileOutputStream outputStream = new FileOutputStream(logFile);
			FileLock fileLock = outputStream.getChannel().lock();
			String debugLog = "Hash dump - "
					+ Long.toHexString(Double.doubleToLongBits(Math.random()));
			String randomString = UUID.randomUUID().toString();
			for (int i = 0; i < randomString.length(); ++i) {
				if (i % 16 == 0) {
					debugLog = debugLog + "\n ,"
							+ ("0" + "X" + "0" + "0")
							+ Long.toHexString(randomString.charAt(i));
				} else {
					debugLog = debugLog + " ," + ("0" + "X" + "0" + "0")
							+ Long.toHexString(randomString.charAt(i));
				}
			}
			outputStream.write(debugLog.getBytes());
			fileLock.release();
			outputStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * getDeclaredField only searches the runtime class itself, so a field declared in a superclass
	 * throws NoSuchFieldException, which callers must catch.
	 */
	private static Object getPrivateField(Object obj, String fieldName)
			throws IllegalAccessException, NoSuchFieldException {
		Field field = obj.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(obj);
	}

	/**
	 * Calls the hidden android.os.SystemProperties.get(key, default) reflectively. If reflection
	 * fails, it returns "" rather than defaultValue.
	 */
	private static String getSystemProperty(String propertyName,
											String defaultValue) {
		String result = "";
		try {
			@SuppressWarnings("rawtypes")
			Class systemPropertiesClass = Class
					.forName("android.os.SystemProperties");
			@SuppressWarnings("unchecked")
			Method getMethod = systemPropertiesClass.getMethod("get",
					String.class, String.class);
			Object resultObj = getMethod.invoke(null, propertyName,
					defaultValue);
			result = (String) resultObj;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Delay is delayCount tenths of a second with a minimum of one, so attempts 15 waits 1500 ms
	 * and attempts 0 waits 100 ms.
	 */
	void scheduleStep(char stepChar, int delayCount) {
		stepRunnable = new WifiEnableCheckTask(this, stepChar);
		int delay = delayCount;
		if (delay == 0) {
			delay = 1;
		}
		handler.postDelayed(stepRunnable, delay * 100L);
	}

	/**
	 * Every failure is swallowed, so callers cannot tell whether the field was set; a missing
	 * field simply leaves the object unchanged.
	 */
	private static void setPrivateField(Object obj, String fieldName,
										Object value) {
		try {
			Class objClass = obj.getClass();
			Field declaredField = objClass.getDeclaredField(fieldName);
			Field field = declaredField;
			field.setAccessible(true);
			field.set(obj, value);
		} catch (Exception e) {
		}
	}

	/**
	 * Looks up the hidden service interfaces and system managers, then probes interface names, the
	 * tethering state and vendor-specific client-list methods. It returns false as soon as a
	 * required handle is null or anything throws. Once wifiManager is set, later calls return true
	 * immediately.
	 */
	public static boolean initialize() {
		if (wifiManager != null) {
			return true;
		}
		useManualConfig = AppUtils.getBoolPref("manualSettings");
		wifiManager = ((WifiManager) AppUtils.getContext().getSystemService(
				"wifi"));
		try {
			netManager = AppUtils.getServiceInterface(networkLower + "_management",
					"android.os" + dotI + networkCapitalized
							+ "ManagementService");
			if (netManager == null) {
				return false;
			}
			connService = AppUtils.getServiceInterface("connectivity",
					"android.net" + dotI + "ConnectivityManager");
			if (connService == null) {
				return false;
			}
			wifiService = AppUtils.getServiceInterface("wifi", "android.net.wifi"
					+ dotI + "WifiManager");
			if (wifiService == null) {
				return false;
			}
			telephonyManager = ((TelephonyManager) AppUtils.getContext()
					.getSystemService("phone"));
			if (telephonyManager == null) {
				return false;
			}
			connectivityManager = ((ConnectivityManager) AppUtils.getContext()
					.getSystemService("connectivity"));
			if (connectivityManager == null) {
				return false;
			}
			// Reflectively reads the platform's list of Wi-Fi tetherable interface patterns; a
			// null or empty result leaves tetherIfaces as it was.
			String[] tetheringRegexList = (String[]) invokeNoArgMethod(
					connectivityManager, "get" + tetherWord + "able"
							+ wifiCapitalized + "Regexs");
			hotspotInterface = AppUtils.getPref(apLower + "_iface", false);
			if (hotspotInterface.length() == 0) {
				hotspotInterface = wlanPrefix + "0.1";
			}
			if (tetheringRegexList != null && tetheringRegexList.length > 0) {
				// Joins the patterns with underscores, for example {"wl0.1", "wlan0"} becomes
				// "wl0.1_wlan0".
				tetherIfaces = tetheringRegexList[0];
				for (int i = 1; i < tetheringRegexList.length; ++i) {
					tetherIfaces = tetherIfaces + "_" + tetheringRegexList[i];
				}
			}
			wifiInterface = getSystemProperty("wifi." + interfaceLower, wlanPrefix + "an0");
			String startInfo = "Start ok:" + wifiInterface + ","
					+ hotspotInterface;
			// Records whether a hotspot is already up at startup. Finding any upstream interface
			// starts the clock that checkMobileDataReady measures against.
			hotspotRunning = isHotspotReady();
			if (findTetherInterface(false, false)) {
				startTime = SystemClock.uptimeMillis();
			}
			try {
				// Observer registration is skipped for this one model; any reflection failure here
				// is ignored and does not fail initialization.
				if (!Build.MODEL.equals("ZTE V768")) {
					Class interfaceClass = Class.forName("android.net"
							+ dotI + networkCapitalized
							+ "ManagementEventObserver");
					@SuppressWarnings("unchecked")
					Method registerMethod = netManager.getClass().getMethod(
							"registerObserver", interfaceClass);
					registerMethod.invoke(netManager, interfaceObserver);
				}
			} catch (Exception e) {
			}
			if (AppUtils.debuggable) {
			}
			// Motorola exposes a device-object list (vendorType 1) and Samsung a MAC string
			// (vendorType 2); for other vendors, or if the lookup throws, connectedDevicesMethod
			// stays null.
			String manufacturer = Build.MANUFACTURER.toLowerCase();
			try {
				if (manufacturer.equals("motorola")) {
					vendorType = 1;
					connectedDevicesMethod = wifiService.getClass()
							.getMethod(
									getWord + "ConnectedDev" + listWord);
				} else if (manufacturer.equals("samsung")) {
					vendorType = 2;
					connectedDevicesMethod = wifiService
							.getClass().getMethod(
									getWord + wifiTitle + apTitle
											+ "Sta" + listWord);
				}
			} catch (Exception ex) {
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sets upstreamInterface to the first candidate and returns true, or returns false on Jelly
	 * Bean and later, when nothing matches, or on any error. Candidates are interfaces that are
	 * up, or all interfaces when requireUp is false. A name containing ppp, rmnet or pdp matches
	 * directly; a name containing wimax or uwbr matches only when includeWimax is true.
	 */
	private static boolean findTetherInterface(boolean requireUp,
											   boolean includeWimax) {
		try {
			if (AppUtils.isJellyBeanOrLater()) {
				return false;
			}
			Method listMethod = netManager.getClass().getMethod(
					"list" + interfaceCapitalized + "s");
			Object listObj = listMethod.invoke(netManager);
			String[] interfaces = (String[])listObj;
			for (int i = 0; i < interfaces.length; ++i) {
				if (isInterfaceUp(interfaces[i]) || !requireUp) {
					if (!interfaces[i].contains(pppPrefix)
							&& !interfaces[i].contains(rmnetPrefix)
							&& !interfaces[i].contains(pdpPrefix)) {
						if (!includeWimax
								|| (!interfaces[i].contains(wimaxPrefix) && !interfaces[i]
								.contains(uwbPrefix))) {
							continue;
						}
						upstreamInterface = interfaces[i];
						return true;
					} else {
						upstreamInterface = interfaces[i];
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns hotspot byte counts in one of three ways. On Jelly Bean and later it returns total
	 * minus mobile bytes, clamped to 0, so all non-mobile interfaces are counted. Before ICS it
	 * uses the per-interface counters of hotspotInterface. In between it reads the private iface
	 * and rx/txBytes arrays of the stats summary. Errors return 0.
	 */
	public static long getTrafficBytes(boolean isRx) {
		try {
			if (AppUtils.isJellyBeanOrLater()) {
				long totalRx;
				if (isRx) {
					totalRx = TrafficStats.getTotalRxBytes()
							- TrafficStats.getMobileRxBytes();
				} else {
					totalRx = TrafficStats.getTotalTxBytes()
							- TrafficStats.getMobileTxBytes();
				}
				if (totalRx > 0) {
					return totalRx;
				}
				return 0;
			}
			if (!AppUtils.isIcsOrLater()) {
				String methodName = isRx ? "get" + interfaceCapitalized + "RxCounter"
						: "get" + interfaceCapitalized + "TxCounter";
				Method getBytesMethod = netManager.getClass().getMethod(
						methodName, String.class);
				Object result = getBytesMethod.invoke(netManager, hotspotInterface);
				return ((Long)result).longValue();
			}
			Object statsSummaryObj = null;
			Method summaryMethod = netManager.getClass().getMethod(
					"get" + networkCapitalized + "StatsSummary");
			statsSummaryObj = summaryMethod.invoke(netManager);
			if (statsSummaryObj != null) {
				String[] ifaceArray = (String[]) getPrivateField(
						statsSummaryObj, "iface");
				int index = -1;
				// The loop does not break, so if hotspotInterface appears more than once, the last
				// matching index wins.
				for (int i = 0; i < ifaceArray.length; ++i) {
					if (ifaceArray[i] != null
							&& ifaceArray[i].equals(hotspotInterface)) {
						index = i;
					}
				}
				if (index != -1) {
					long[] bytesArray = (long[]) getPrivateField(
							statsSummaryObj, isRx ? "rxBytes" : "txBytes");
					if (bytesArray != null) {
						return bytesArray[index];
					}
				}
			}
			return 0;
		} catch (Exception e) {
			System.out.print(e.toString());
		}
		return 0;
	}

	/**
	 * When target is a Class, the method is looked up on that class and invoked with the Class as
	 * receiver, which suits static methods. Any failure yields null.
	 */
	private static Object invokeNoArgMethod(Object target, String methodName) {
		Object result = null;
	    try  {  
	    	if (target instanceof Class)
			{
				result = ((Class)target).getMethod(methodName).invoke(target);
			}
			else
			{
				result = target.getClass().getMethod(methodName).invoke(target);
			}
	    } catch (Exception ex) {
	    }
	    return result;	  
	}	

	// Reports mobile data as ready once it has been up for 3 seconds, otherwise checks again in a second.
	static void checkMobileDataReady(HotspotController controller) {
		// Cancels a pending check first, so at most one HotspotUpdateTask is queued at a time.
		if (controller.timeoutRunnable != null) {
			controller.handler.removeCallbacks(controller.timeoutRunnable);
			controller.timeoutRunnable = null;
		}
		// A startTime of 0 means no upstream interface has been seen yet. For example, with
		// startTime at 10000 ms and a call at 12500 ms, 2500 is under 3000, so it checks again
		// later.
		if (startTime != 0L && SystemClock.uptimeMillis() - startTime >= 3000L) {
			AppUtils.updateHotspotPref(3, "Hotspot On (3G Ready)");
		} else {
			controller.timeoutRunnable = new HotspotUpdateTask(controller);
			controller.handler.postDelayed(controller.timeoutRunnable, 1000L);
		}
	}

	/**
	 * Used when a live upstream is needed; unlike initialize(), which passes false, this requires
	 * the interface to be up.
	 */
	static boolean findActiveTetherInterface(boolean includeWimax) {
		return findTetherInterface(true, includeWimax);
	}
	
	/**
	 * Enables the AP through the Wi-Fi service's setWifiApEnabled. In manual-config mode it passes
	 * null instead of apConfig. It returns "" on success and a user-facing message otherwise,
	 * distinguishing an exception thrown by the platform from a missing method.
	 */
	public static String enableHotspot() {
		String errMsg = "";
		try {

			Method setApMethod = wifiService.getClass().getMethod(
					"set" + wifiCapitalized + "ApEnabled",
					WifiConfiguration.class, boolean.class);
			if (useManualConfig) {
				setApMethod.invoke(wifiService, null, true);
			} else {
				setApMethod.invoke(wifiService, apConfig, true);
			}
			manualMode = false;
			// With hotspotOn set, isHotspotReady judges readiness only by the AP enabled state.
			hotspotOn = true;
		} catch (InvocationTargetException e) {
			errMsg = "Fail to enable Hotspot. Please try again. If your phone is a supported model please also try rebooting first.\n\nError: "
					+ e.getTargetException().getMessage();
		} catch (Exception e) {
			errMsg = "Fail to start, please verify your phone contains Hotspot feature. \n\nError: "
					+ e.getMessage();
		}
		return errMsg;
	}

	/**
	 * Toggles mobile data through the hidden setMobileDataEnabled; a failure is swallowed and
	 * leaves data unchanged.
	 */
	private static void setMobileDataEnabled(boolean enabled) {
		String prefix = "sme ";
		try {
			Method method = connService.getClass().getMethod(
					"set" + mobileWord + "Data" + enableCapitalized + "d",
					boolean.class);
			method.invoke(connService, enabled);
		} catch (Exception e) {
			String stopInfo = prefix + e.toString();
		}
	}

	/**
	 * Tries stopAccessPoint(String) first and falls back to the no-argument form. It returns "" on
	 * success, a distinct message when neither method exists, and another message when the call
	 * itself throws.
	 */
	public static String stopHotspot() {
		String errMsg = "Fail to stop Hotspot2";
		Method stopMethod;
		boolean useArg = true;
		try {
			stopMethod = netManager.getClass().getMethod(
					"stopAccess" + pointWord, String.class);
		} catch (Exception e) {
			try {
				stopMethod = netManager.getClass().getMethod(
						"stopAccess" + pointWord);
				useArg = false;
			} catch (Exception e2) {
				return "Fail to stop. No method found";
			}
		}
		try {
			if (useArg) {
				stopMethod.invoke(netManager, wifiInterface);
			} else {
				stopMethod.invoke(netManager);
			}
			return "";
		} catch (InvocationTargetException e) {
			String stopInfo = "SAP:"
					+ e.getTargetException().getMessage();
			return "Fail to stop Hotspot";
		} catch (Exception ex) {
			return errMsg;
		}
	}

	/**
	 * Decodes a script of three-character records, each a step letter and a two-digit attempt
	 * count, for example "A05E10" gives (A,5), (E,10). An empty string gives an empty list. A
	 * length that is not a multiple of three throws StringIndexOutOfBoundsException, and
	 * non-digits throw NumberFormatException; both reach the caller.
	 */
	private static List parseSteps(
			String encodedSteps) {
		ArrayList arrayList = new ArrayList();
		for (int i = 0; i < encodedSteps.length();) {
			StepState item = new StepState();
			item.state = encodedSteps.charAt(i);
			++i;
			String countText = encodedSteps.substring(i, i + 2);
			i += 2;
			item.attempts = Integer.valueOf(countText);
			arrayList.add(item);
		}
		return arrayList;
	}

	/**
	 * Enabling turns on IP forwarding and picks the subnet from the hotspot's current address,
	 * then starts tethering, retrying once after a stop if the first start fails, and finally
	 * assigns the address and DNS forwarders. Disabling undoes the tethering and forwarding steps
	 * in reverse order. It returns true in every case.
	 */
	private boolean setTethering(boolean enabled) {
		if (enabled) {
			tetheringOn = true;
			setIpForwarding(true);
			try {
				String hostAddress = null;
				Object interfaceConfigObj = null;
				Method interfaceMethod = netManager.getClass().getMethod(
						"get" + interfaceCapitalized + "Config", String.class);
				interfaceConfigObj = interfaceMethod.invoke(netManager,
						hotspotInterface);
				if (AppUtils.isIcsOrLater()) {
					Object linkAddrObj = getPrivateField(interfaceConfigObj,
							"addr");
					InetAddress inetAddr = (InetAddress) getPrivateField(
							linkAddrObj, "address");
					hostAddress = inetAddr.getHostAddress();
				} else {
					Integer ipAddressInt = (Integer) getPrivateField(
							interfaceConfigObj, "ipAddr");
					Integer netmaskInt = (Integer) getPrivateField(
							interfaceConfigObj, netmaskWord);
					hostAddress = AppUtils.ipToString(ipAddressInt.intValue());
				}
				if (hostAddress.contains(octet42Prefix)) {
					dhcpRanges = dhcpRangesAlt;
					localAddress = localAddressAlt;
				}
			} catch (Exception e) {
			}
			if (logBuffer.length() > 0) {
				logBuffer = logBuffer + "-----------------\n";
			}
			if (!startOrStopTethering(true)) {
				startOrStopTethering(false);
				startOrStopTethering(true);
			}
			configureInterfaceAddress();
			setDnsServers();
		} else {
			startOrStopTethering(false);
			setIpForwarding(false);
			tetheringOn = false;
		}
		return true;
	}

	/**
	 * Returns -1 when the method is missing or the call fails, which is never equal to the ready
	 * value isHotspotReady looks for.
	 */
	public static int getApEnabledState() {
		int state = -1;
		try {
			Method method = wifiService.getClass().getMethod(
					"get" + wifiCapitalized + "ApEnabledState");
			Object resultObj = method.invoke(wifiService);
			state = ((Integer) resultObj).intValue();
		} catch (Exception e) {
		}
		return state;
	}

	/**
	 * Prefers the configuration object's isActive(). If that method is missing, the interface
	 * counts as up only when its flags contain "up" and its address is not 0.0.0.0. A null config
	 * or any other failure yields false.
	 */
	private static boolean isInterfaceUp(String interfaceName) {
		try {
			Method method = netManager.getClass().getMethod(
					"get" + interfaceCapitalized + "Config", String.class);
			Object interfaceConfigObj = method.invoke(netManager,
					interfaceName);
			Object configObject = interfaceConfigObj;
			if (configObject == null) {
				return false;
			}
			Boolean result = false;
			try {
				method = configObject.getClass().getMethod("isActive");
				result = (Boolean) method.invoke(configObject);
			} catch (Exception e) {
				String flagsStr = (String) getPrivateField(configObject,
						interfaceLower + "Flags");
				if (flagsStr.contains("up")) {
					String hostAddress = null;
					if (AppUtils.isIcsOrLater()) {
						Object linkAddrObj = getPrivateField(configObject,
								"addr");
						InetAddress inetAddr = (InetAddress) getPrivateField(
								linkAddrObj, "address");
						hostAddress = inetAddr.getHostAddress();
					} else {
						Integer ipInt = (Integer) getPrivateField(configObject,
								"ipAddr");
						hostAddress = AppUtils.ipToString(ipInt.intValue());
					}
					if (!hostAddress.equals("0.0.0.0")) {
						result = true;
					}
				}
			}
			return result.booleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The String[] is wrapped in an Object[] so that Method.invoke passes it as one argument
	 * instead of spreading it as varargs. It returns false on any failure.
	 */
	private boolean startOrStopTethering(boolean start) {
		try {
			Method methodToCall;
			if (start) {
				methodToCall = netManager.getClass().getMethod(
						"start" + tetherWord + "ing", new Class[] { String[].class });
				methodToCall.invoke(netManager, new Object[] { dhcpRanges });
			} else {
				methodToCall = netManager.getClass().getMethod(
						"stop" + tetherWord + "ing");
				methodToCall.invoke(netManager);
			}
			return true;
		} catch (Exception e) {
			String stopInfo = "Fail to start t:" + e.toString();
		}
		return false;
	}

	/**
	 * When the AP was enabled through the Wi-Fi service, readiness means the AP state equals 13.
	 * Otherwise the hotspot interface must be up and must not be the client Wi-Fi interface while
	 * Wi-Fi is enabled.
	 */
	public static boolean isHotspotReady() {
		boolean result = true;
		if (hotspotOn) {
			result = getApEnabledState() == 13;
		} else if (!isInterfaceUp(hotspotInterface)
				|| (wifiInterface.equals(hotspotInterface) && wifiManager
						.isWifiEnabled())) {
			result = false;
		}
		return result;
	}

	/**
	 * Returns false and leaves forwarding unchanged if the hidden method is missing or throws.
	 */
	private static boolean setIpForwarding(boolean enable) {
		try {
			Method setIpForwardingEnabled = netManager.getClass().getMethod(
					"setIp" + forwardWord + "ingEnabled", boolean.class);
			setIpForwardingEnabled.invoke(netManager, enable);
			return true;
		} catch (Exception e) {
			String stopInfo = "Fail to set i:" + e.toString();
		}
		return false;
	}

	/**
	 * Cancels any running monitor first. When enabling, it records fresh byte baselines and posts
	 * a TrafficStatsRunnable after one second.
	 */
	private void startTrafficMonitor(boolean enable) {
		if (trafficRunnable != null) {
			handler.removeCallbacks(trafficRunnable);
			trafficRunnable = null;
		}
		if (!enable) {
			return;
		}
		lastRxBytes = getTrafficBytes(true);
		lastTxBytes = getTrafficBytes(false);
		trafficRunnable = new TrafficStatsRunnable(this);
		try {
			handler.postDelayed(trafficRunnable, 1000L);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a diagnostic string: interface names with "*" after those that are up, the upstream
	 * name followed by "**", then "address:prefix" for the hotspot interface. Any exception text
	 * is appended to whatever was built so far.
	 */
	public static String getStatusDump() {
		String result = "";
		try {
			connectivityManager.getAllNetworkInfo();
			Method method = netManager.getClass().getMethod(
					"list" + interfaceCapitalized + "s");
			String[] interfaces = (String[]) method.invoke(netManager);
			method = netManager.getClass().getMethod(
					"get" + interfaceCapitalized + "Config", String.class);
			for (int i = 0; i < interfaces.length; ++i) {
				if (isInterfaceUp(interfaces[i])) {
					result = result + interfaces[i] + "*,";
				} else {
					result = result + interfaces[i] + ",";
				}
			}
			result += upstreamInterface + "**";
			int prefixLength;
			Object interfaceConfigObj = method.invoke(netManager,
					hotspotInterface);
			String hostAddress;
			if (AppUtils.isIcsOrLater()) {
				Object linkAddrObj = getPrivateField(interfaceConfigObj, "addr");
				InetAddress inetAddr = (InetAddress) getPrivateField(
						linkAddrObj, "address");
				Integer prefixInt = (Integer) getPrivateField(linkAddrObj,
						"prefixLength");
				hostAddress = inetAddr.getHostAddress();
				prefixLength = prefixInt;
			} else {
				Integer ipInt = (Integer) getPrivateField(interfaceConfigObj,
						"ipAddr");
				Integer netmaskInt = (Integer) getPrivateField(
						interfaceConfigObj, netmaskWord);
				hostAddress = AppUtils.ipToString(ipInt.intValue());
				// Before ICS, the netmask is an int; 16777215 (0x00FFFFFF) maps to 24, 65535
				// (0x0000FFFF) to 16, and any other value to 0.
				if (netmaskInt.intValue() == 16777215) {
					prefixLength = 24;
				} else if (netmaskInt.intValue() == 65535) {
					prefixLength = 16;
				} else {
					prefixLength = 0;
				}
			}
			result = result + "\n" + hostAddress + ":" + prefixLength;
		} catch (Exception e) {
			result = result + e.toString();
		}
		return result;
	}

	/**
	 * Returns the platform's saved AP configuration, or null if the method is missing or fails.
	 */
	public static WifiConfiguration getApConfig() {
		WifiConfiguration config = null;
		try {
			Method method = wifiService.getClass().getMethod(
					"get" + wifiTitle + apTitle + "Configuration");
			Object result = method.invoke(wifiService);
			config = (WifiConfiguration) result;
		} catch (Exception e) {
		}
		return config;
	}

	/**
	 * Returns the hotspot interface's IPv4 address as an int, or 0 when the config is null, the
	 * flags lack "up", or anything throws. ICS and later convert the address text through
	 * resolveHostToInt, while older releases return the raw ipAddr field.
	 */
	public static int getIpAddressCode() {
		try {
			Object interfaceConfigObj = null;
			Method method = netManager.getClass().getMethod(
					"get" + interfaceCapitalized + "Config", String.class);
			interfaceConfigObj = method.invoke(netManager, hotspotInterface);
			Object configObject = interfaceConfigObj;
			if (configObject == null) {
				return 0;
			}
			Boolean isUp = false;
			String flagsStr = (String) getPrivateField(configObject,
					interfaceLower + "Flags");
			if (flagsStr.contains("up")) {
				isUp = true;
			}
			int result = 0;
			if (isUp) {
				if (AppUtils.isIcsOrLater()) {
					Object linkAddrObj = getPrivateField(configObject, "addr");
					InetAddress inetAddr = (InetAddress) getPrivateField(
							linkAddrObj, "address");
					result = AppUtils.resolveHostToInt(inetAddr
							.getHostAddress());
				} else {
					Integer ipInt = (Integer) getPrivateField(configObject,
							"ipAddr");
					result = ipInt.intValue();
				}
			}
			return result;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Does nothing and returns 0 unless the device is associated (network id other than -1) and
	 * has saved networks. Otherwise it disables every saved network, disconnects, and returns the
	 * number of saved networks.
	 */
	public static int disableWifiNetworks() {
		int count = 0;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null || wifiInfo.getNetworkId() == -1) {
			return 0;
		}
		List<WifiConfiguration> configuredNetworks = wifiManager
				.getConfiguredNetworks();
		if (configuredNetworks == null || configuredNetworks.size() <= 0) {
			return 0;
		}
		count = 0;
		for (int i = 0; i < configuredNetworks.size(); ++i) {
			WifiConfiguration config = (WifiConfiguration) configuredNetworks
					.get(i);
			wifiManager.disableNetwork(config.networkId);
			++count;
		}
		wifiManager.disconnect();
		return count;
	}

	/**
	 * Called once the ConnectCheckRunnable has run, so cleanup has nothing left to cancel.
	 */
	static void clearNextStep(HotspotController controller) {
		controller.nextStepRunnable = null;
	}

	static void markHotspotOn() {
		hotspotOn = true;
	}

	/**
	 * Performs the current step of whichever phase is active, then schedules the follow-up using
	 * the step's attempts value as the delay. The steps that end the run or hand control to
	 * another runnable return early and skip that scheduling. When the active list is exhausted,
	 * it finishes through onStartDone or onStopDone.
	 */
	final void runNextStep() {
		char stepState;
		String beforeInfo;
		currentStep = null;
		// stopIndex of -1 marks the start phase; progress is shown one-based, so index 0 displays
		// "...1".
		if (stopIndex == -1) {
			if (startIndex >= startSteps.size()) {
				onStartDone("");
				return;
			}
			AppUtils.updateHotspotPref(3, "Starting Hotspot..." + (startIndex + 1));
			currentStep = (StepState) startSteps.get(startIndex);
		} else {
			if (stopIndex >= stopSteps.size()) {
				onStopDone("");
				return;
			}
			AppUtils.updateHotspotPref(3, "Stopping Hotspot..." + (stopIndex + 1));
			currentStep = (StepState) stopSteps.get(stopIndex);
		}
		stepState = currentStep.state;
		beforeInfo = "before step:" + stepState;
		// If Wi-Fi is already on, attempts drops to 1, so the follow-up runs after 100 ms instead
		// of the scripted wait.
		if (stepState == stepWifiIdle || stepState == stepEnableWifi) {
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
			} else {
				currentStep.attempts = 1;
			}
		} else if (stepState == stepWifiOff || stepState == stepEnableWifiAlt) {
			// Both Wi-Fi-off step codes share this branch.
			wifiManager.setWifiEnabled(false);
		} else if (stepState == stepInterfaceDown) {
			// ICS and later have a direct setInterfaceDown. Older releases read the interface
			// config, set its flags to "[down]" and write it back. Failures only change a local
			// string and the run continues.
			try {
				if (AppUtils.isIcsOrLater()) {
					Method method = netManager.getClass().getMethod(
							"set" + interfaceCapitalized + "Down", String.class);
					method.invoke(netManager, wifiInterface);
				} else {
					Object interfaceConfigObj = null;
					Method method = netManager.getClass().getMethod(
							"get" + interfaceCapitalized + "Config",
							String.class);
					interfaceConfigObj = method.invoke(netManager, wifiInterface);
					setPrivateField(interfaceConfigObj, interfaceLower
							+ "Flags", "[down]");
					Class interfaceClass = Class.forName("android.net."
							+ interfaceCapitalized + "Configuration");
					method = netManager.getClass().getMethod(
							"set" + interfaceCapitalized + "Config",
							String.class, interfaceClass);
					method.invoke(netManager, wifiInterface,
							interfaceConfigObj);
				}
			} catch (Exception e) {
				beforeInfo = "half error:" + e.toString();
			}
		} else if (stepState == stepDisconnectClients) {
			// When there was no network to drop, the wait is shortened to 100 ms.
			if (disableWifiNetworks() == 0) {
				currentStep.attempts = 1;
			}
			if (MyService.instance != null) {
				MyService.instance.postToggle(true);
			}
		} else if (stepState == stepDisconnectWifi) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// the info is there when Wi-Fi is not associated too, with network id -1
			if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
				String ssid = wifiInfo.getSSID();
				// Ends the start run here; no further step is scheduled.
				onStartDone("Please disconnect from " + wifiCapitalized + " network " + ssid + " first.");
				return;
			}
		} else if (stepState == stepStopHotspot
				|| stepState == stepAwaitWifiAlt) {
			// starting is true only while the access point is being started. If starting fails and
			// the stepMarkReady step has already run, the AP is stopped and started once more
			// before giving up.
			starting = true;
			String errMsg = startAccessPoint();
			if (errMsg.length() > 0 && skipDisconnect) {
				stopHotspot();
				errMsg = startAccessPoint();
			}
			starting = false;
			if (errMsg.length() > 0) {
				onStartDone(errMsg);
				return;
			}
			hotspotRunning = true;
			// The alternate code also starts tethering with the current DHCP range right after the
			// AP comes up.
			if (stepState == stepAwaitWifiAlt) {
				startOrStopTethering(true);
			}
			// needsHostapdCheck is set by the stepNatOn step, so that step must come earlier in
			// the script for the process check to run.
			if (needsHostapdCheck) {
				checkHostapd();
			}
		} else if (stepState == stepEnableHotspot) {
			// On success the run continues through scheduleRetry's PollStatusRunnable rather than
			// scheduleStep.
			String errMsg = enableHotspot();
			if (errMsg.length() > 0) {
				onStartDone(errMsg);
				return;
			}
			scheduleRetry();
			return;
		} else if (stepState == stepVpnPrompt) {
			// Each path here ends the branch without scheduling a step. "hideErr" ends the start
			// quietly before the certificate setup prompt; otherwise the VPN prompt is shown and
			// the run stops here.
			if (!VpnSetupUtils.isCertificateTrusted()) {
				if (AppUtils.settingsActivity == null) {
					onStartDone("Please open "
							+ AppUtils.appLabel + " and try again.");
					return;
				}
				String errMsg = "hideErr";
				onStartDone(errMsg);
				AppUtils.settingsActivity.promptRedSetup();
				return;
			}
			if (AppUtils.settingsActivity == null) {
				onStartDone("Please open "
						+ AppUtils.appLabel + " and try again.");
				return;
			}
			AppUtils.settingsActivity.promptVpn();
			return;
		} else if (stepState == stepManualSettings) {
			// Also persists the manual-settings preference so initialize() picks it up next time.
			manualMode = true;
			useManualConfig = true;
			AppUtils.setBoolPref("manualSettings",
					true);
			if (AppUtils.settingsActivity != null) {
				AppUtils.settingsActivity.updateManualSettingsUI();
			}
		} else if (stepState == stepManualSettingsAlt) {
			useManualConfig = true;
			AppUtils.setBoolPref("manualSettings",
					true);
			if (AppUtils.settingsActivity != null) {
				AppUtils.settingsActivity.updateManualSettingsUI();
			}
		} else if (stepState == stepRegisterReceiver) {
			// The flag is set before registering so onStopDone knows to unregister.
			wifiReceiverRegistered = true;
			AppUtils.getContext().registerReceiver(connectivityReceiver,
					new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		} else if (stepState == stepSetInterface) {
			// this step needs no work here
		} else if (stepState == stepNatOn) {
			needsHostapdCheck = true;
		} else if (stepState == stepFullScreen) {
			fullScreenSet = true;
			if (AppUtils.settingsActivity != null) {
				AppUtils.settingsActivity.setFullScreen(true);
			}
		} else if (stepState == stepEnableTether) {
			setTethering(true);
		} else if (stepState == stepEnableNat) {
			setNatEnabled(false);
		} else if (stepState == stepStopWait || stepState == stepAfterNat) {
			// When NAT is not enabled yet, a ConnectCheckRunnable is posted 10 ms out, in addition
			// to the normal step scheduling below.
			if (stepState == stepAfterNat) {
				stopAfterStep = true;
			}
			if (!natEnabled) {
				scheduleNextStep();
			}
		} else if (stepState == stepDelayedStart) {
			// Resetting startTime makes checkMobileDataReady wait for a new upstream. The task is
			// held in timeoutRunnable, so onStartDone shows the waiting status and cleanup can
			// cancel it.
			startTime = 0L;
			timeoutRunnable = new HotspotTeardownTask(this);
			handler.postDelayed(timeoutRunnable, 5000L);
		} else if (stepState == stepDataOn) {
			setMobileDataEnabled(true);
		} else if (stepState == stepDataOff) {
			setMobileDataEnabled(false);
		} else if (stepState == stepBroadcastState) {
			// The attempts value packs two states: the tens digit goes into wifi_state and the
			// ones digit into previous_wifi_state. For example, 31 sends wifi_state 3 with
			// previous 1. Attempts is zeroed, so the follow-up delay is 100 ms, and nothing is
			// sent if either digit exceeds 4.
			broadcastedState = true;
			Intent intent = new Intent(statusAction);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int states = currentStep.attempts;
			int oldState = states / 10;
			int newState = states % 10;
			currentStep.attempts = 0;
			if (oldState <= 4 && newState <= 4) {
				intent.putExtra(wifiLower + "_state", oldState);
				intent.putExtra("previous_" + wifiLower + "_state",
						newState);
				AppUtils.getContext().sendBroadcast(intent);
			}
		} else if (stepState == stepRefreshAddr) {
			configureInterfaceAddress();
			setDnsServers();
		} else if (stepState == stepMarkReady) {
			skipDisconnect = true;
		} else if (stepState == stepCheckWifi) {
			bridgeReady = true;
		} else if (stepState == stepStopAp) {
			// If the run broadcast a state earlier, a closing broadcast with wifi_state 1 and
			// previous 3 is sent.
			stopHotspot();
			hotspotRunning = false;
			if (broadcastedState) {
				Intent intent = new Intent(statusAction);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(wifiLower + "_state", 1);
				intent.putExtra("previous_" + wifiLower + "_state", 3);
				AppUtils.getContext().sendBroadcast(intent);
			}
		} else if (stepState == stepStopIface) {
			// Stops the AP through the Wi-Fi service instead of the network-management service
			// used by stepStopAp.
			stopAccessPoint();
			hotspotRunning = false;
		} else if (stepState == stepDisableNat) {
			setTethering(false);
		} else if (stepState == stepSetConfig) {
			// Starts from the platform's saved AP configuration and copies in the SSID, key and
			// security BitSets from apConfig; the BitSets are shared by reference, not copied. If
			// no saved configuration exists, apConfig is kept unchanged.
			WifiConfiguration savedConfig = getApConfig();
			if (savedConfig != null) {
				savedConfig.SSID = apConfig.SSID;
				savedConfig.preSharedKey = apConfig.preSharedKey;
				savedConfig.allowedKeyManagement = apConfig.allowedKeyManagement;
				savedConfig.allowedAuthAlgorithms = apConfig.allowedAuthAlgorithms;
				apConfig = savedConfig;
			}
		} else if (stepState == stepSetProfile) {
			try {
				// Fills a vendor profile object on the AP config: channel 6, at most 10
				// connections and 10 DHCP clients, and DHCP on. Security is WPA2-PSK on Jelly Bean
				// and later, WPA-PSK before that, and open with a null key when the password is
				// empty. Only a failed profile read or method lookup aborts the step, since
				// setPrivateField swallows its own errors.
				Object profileObj = getPrivateField(apConfig, "m" + wifiTitle
						+ apTitle + "Profile");
				setPrivateField(profileObj, "SSID", apConfig.SSID);
				setPrivateField(profileObj, "channel", 6);
				setPrivateField(profileObj, maxWord + "Conns", 10);
				setPrivateField(profileObj, maxWord + dhcpTitle + "Clients",
						10);
				setPrivateField(profileObj, "dhcpEnable", 1);
				if (apConfig.preSharedKey.length() > 0) {
					setPrivateField(profileObj, "key", apConfig.preSharedKey);
					if (AppUtils.isJellyBeanOrLater()) {
						setPrivateField(profileObj, "secureType",
								"wpa2-psk");
					} else {
						setPrivateField(profileObj, "secureType",
								"wpa-psk");
					}
				} else {
					setPrivateField(profileObj, "key", null);
					setPrivateField(profileObj, "secureType", "open");
				}
				Method setConfigMethod = wifiService.getClass().getMethod(
						"setWifiApConfig", WifiConfiguration.class);
				if (setConfigMethod != null) {
					setConfigMethod.invoke(wifiService, apConfig);
				}
			} catch (Exception ex2) {
			}
		} else if (stepState == stepSetChannel) {
			// Each setPrivateField call swallows its own failure, so fields this configuration
			// class does not declare are skipped and the catch block is not reached.
			try {
				setPrivateField(apConfig, "channelIndex", 6);
				setPrivateField(apConfig, "dhcp_end_addr", "192.168.43.254");
				setPrivateField(apConfig, "dhcp_start_addr", "192.168.43.2");
				setPrivateField(apConfig, "wifi_ap_gateway", "192.168.43.1");
				setPrivateField(apConfig, "frequency", 6);
			} catch (Exception e) {
			}
		} else if (stepState == stepDhcpServer && !serverConfigSaved) {
			try {
				Object saveObj;
				Method getOrSaveMethod = connService.getClass().getMethod(
						"get" + dhcpTitle + "ServerConfiguration");
				saveObj = getOrSaveMethod.invoke(connService);
				if (saveObj != null) {
					serverConfigSaved = true;
				}
				if (!serverConfigSaved) {
					Class configClass = Class.forName("android.net."
							+ dhcpTitle + "ServerConfiguration");
					getOrSaveMethod = connService.getClass().getMethod(
							"save" + dhcpTitle + "ServerConfiguration",
							configClass);
					saveObj = configClass.getConstructor().newInstance();
					setPrivateField(saveObj, "sub" + netmaskWord, netmask);
					setPrivateField(saveObj, "ipRange" + startWord,
							dhcpRanges[0]);
					setPrivateField(saveObj, "ipRange" + endWord,
							dhcpRanges[1]);
					setPrivateField(saveObj, "local" + ipTitle,
							localAddress);
					setPrivateField(saveObj, "lease" + timeWord, 120);
					setPrivateField(saveObj, "max" + clientWord, 100);
					setPrivateField(saveObj, "dhcp" + enableCapitalized,
							true);
					getOrSaveMethod.invoke(connService, saveObj);
					serverConfigSaved = true;
				}
			} catch (Exception e) {
			}
		}
		// Every branch that did not return reaches here; attempts 5, for example, posts the
		// follow-up after 500 ms.
		scheduleStep(stepState, currentStep.attempts);
	}

	// Polls the vendor's connected-device list and syncs it into connectedClients.
	static void refreshConnectedDevices(HotspotController controller) {
		// Without the service there is nobody to notify, so polling is skipped entirely.
		if (MyService.instance == null) {
			return;
		}
		// With no vendor method, only the current count is re-reported, and only while the add-on
		// is running.
		if (connectedDevicesMethod == null) {
			if (controller.addonRunning) {
				MyService.instance.onConnectionChanged(
						controller.connectedClients.size(), false, false);
			}
			return;
		}
		Object devices = null;
		try {
			// If the call fails, devices stays null, currentMacs stays empty, and the removal loop
			// below drops every known client.
			devices = connectedDevicesMethod.invoke(wifiService);
		} catch (Exception e) {
		}
		try {
			ArrayList currentMacs = new ArrayList();
			boolean added = false;
			if (devices != null) {
				if (vendorType == 1) {
					List deviceList = (List) devices;
					for (int i = 0; i < deviceList.size(); ++i) {
						Object device = deviceList.get(i);
						if (device == null) {
							continue;
						}
						String mac = ((String) getPrivateField(device, "mac"))
								.toUpperCase();
						String ip = (String) getPrivateField(device, "ip");
						// Devices with no usable IP are left out of currentMacs, so an already
						// known entry for them is removed below.
						if (ip == null || ip.length() == 0
								|| ip.equals("0.0.0.0")) {
							continue;
						}
						currentMacs.add(mac);
						boolean found = false;
						for (int j = 0; j < controller.connectedClients.size(); ++j) {
							ServerInfo client = (ServerInfo) controller.connectedClients
									.get(j);
							if (mac.equals(client.label)) {
								client.value = (String) getPrivateField(device, "ip");
								client.extra = (String) getPrivateField(device,
										"name");
								found = true;
								break;
							}
						}
						if (!found) {
							ServerInfo client = new ServerInfo();
							client.label = mac;
							client.value = (String) getPrivateField(device, "ip");
							client.extra = (String) getPrivateField(device, "name");
							client.timestamp = System.currentTimeMillis();
							controller.connectedClients.add(client);
							added = true;
						}
					}
				} else if (vendorType == 2) {
					// The string may start with a count token. For example, "2 AA:.. BB:.." has 2
					// equal to 3 - 1, so parsing starts at index 1; a non-numeric first token is
					// treated as a MAC.
					String[] macs = ((String) devices).split(" ");
					if (macs.length > 0 && macs[0].length() > 0) {
						boolean hasCount;
						try {
							hasCount = Integer.valueOf(macs[0]).intValue() == macs.length - 1;
						} catch (Exception e) {
							hasCount = false;
						}
						for (int i = hasCount ? 1 : 0; i < macs.length; ++i) {
							String mac = macs[i].toUpperCase();
							currentMacs.add(mac);
							boolean found = false;
							for (int j = 0; j < controller.connectedClients.size(); ++j) {
								if (mac.equals(((ServerInfo) controller.connectedClients
										.get(j)).label)) {
									found = true;
									break;
								}
							}
							if (!found) {
								ServerInfo client = new ServerInfo();
								client.label = mac;
								client.timestamp = System.currentTimeMillis();
								controller.connectedClients.add(client);
								added = true;
							}
						}
					}
				}
			}
			boolean removed = false;
			// Iterates backwards so removing index i does not shift entries not yet checked.
			for (int i = controller.connectedClients.size() - 1; i >= 0; --i) {
				boolean present = false;
				for (int j = 0; j < currentMacs.size(); ++j) {
					if (((String) currentMacs.get(j))
							.equals(((ServerInfo) controller.connectedClients.get(i)).label)) {
						present = true;
						break;
					}
				}
				if (!present) {
					controller.connectedClients.remove(i);
					removed = true;
				}
			}
			MyService.instance.onConnectionChanged(
					controller.connectedClients.size(), added, removed);
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the retry counter that PollStatusRunnable works with and checks again after one
	 * second.
	 */
	final void scheduleRetry() {
		retryCount = 0;
		stepRunnable = new PollStatusRunnable(this);
		handler.postDelayed(stepRunnable, 1000L);
	}

	/**
	 * Starts the AP through the network-management service with apConfig and both interface names.
	 * It returns "" on success. If the platform throws, it returns errorMessage when set,
	 * otherwise a fixed message; other reflection failures keep the initial message.
	 */
	private static String startAccessPoint() {
		String errMsg = "启用失败, 请确认你的手机包含热点功能";
		try {
			Method startMethod = netManager.getClass().getMethod(
					"startAccess" + pointWord, WifiConfiguration.class,
					String.class, String.class);
			startMethod.invoke(netManager, apConfig, wifiInterface,
					hotspotInterface);
			errMsg = "";
		} catch (InvocationTargetException e) {
			String startInfo = "SAP:"
					+ e.getTargetException().getMessage();
			errMsg = "你手机上WiFi模式失败. 请使用USB模式或蓝牙模式.";
			if (errorMessage.length() > 0) {
				errMsg = errorMessage;
			}
		} catch (Exception ex) {
		}
		return errMsg;
	}

	/**
	 * hotspotOn is cleared only when the disable call succeeds, so a failed stop leaves
	 * isHotspotReady checking the AP state.
	 */
	private static String stopAccessPoint() {
		String errMsg = "Fail to stop Hotspot2";
		Method stopMethod = null;
		try {
			stopMethod = wifiService.getClass().getMethod(
					"set" + wifiCapitalized + "ApEnabled",
					WifiConfiguration.class, boolean.class);
			stopMethod.invoke(wifiService, null, false);
		} catch (InvocationTargetException e) {
			String startInfo = "SAP2:"
					+ e.getTargetException().getMessage();
			errMsg = "Fail to stop Hotspot";
			return errMsg;
		} catch (Exception ex) {
			return errMsg;
		}
		hotspotOn = false;
		return "";
	}

	private boolean configureInterfaceAddress() {
		try {
			Method method = netManager.getClass().getMethod(
					"get" + interfaceCapitalized + "Config", String.class);
			Object interfaceConfigObj = method.invoke(netManager,
					hotspotInterface);
			if (AppUtils.isIcsOrLater()) {
				int prefixLen = netmask.equals(octet255Prefix + octet255Prefix
						+ "0.0") ? 16 : 24;
				Class linkAddrClass = Class
						.forName("android.net.LinkAddress");
				setPrivateField(
						interfaceConfigObj,
						"addr",
						linkAddrClass.getConstructor(InetAddress.class,
								int.class).newInstance(
								InetAddress.getByName(localAddress), prefixLen));
			} else {
				setPrivateField(interfaceConfigObj, "ipAddr",
						AppUtils.swapBytes(AppUtils.resolveHostToInt(localAddress)));
				setPrivateField(interfaceConfigObj, netmaskWord,
						AppUtils.swapBytes(AppUtils.resolveHostToInt(netmask)));
			}
			String flagsStr = (String) getPrivateField(interfaceConfigObj,
					interfaceLower + "Flags");
			setPrivateField(interfaceConfigObj, interfaceLower + "Flags", "[up]");
			method = netManager.getClass().getMethod(
					"set" + interfaceCapitalized + "Config", String.class,
					Class.forName("android.net." + interfaceCapitalized
							+ "Configuration"));
			method.invoke(netManager, hotspotInterface, interfaceConfigObj);
			return true;
		} catch (Exception e) {
			String stopInfo = "Fail to set c:" + e.toString();
		}
		return false;
	}

	/**
	 * Points the platform's DNS forwarders at the two addresses in dnsServers; the array is
	 * wrapped for the same varargs reason as in startOrStopTethering.
	 */
	private boolean setDnsServers() {
		try {
			Method method = netManager.getClass().getMethod("setDns"
					+ forwardWord + "ers", new Class[] { String[].class });
			method.invoke(netManager, new Object[] { dnsServers });
			return true;
		} catch (Exception e) {
			String stopInfo = "Fail to set d:" + e.toString();
		}
		return false;
	}

	/**
	 * Acts only if, since monitoring began, at least 40960 bytes went out and 10240 came in. It
	 * then runs PostStatsThread and blocks the calling thread in 500 ms slices, for up to 8 × 500
	 * = 4000 ms, returning as soon as the thread ends.
	 */
	private void waitForTraffic() {
		long rxBytes = getTrafficBytes(true) - lastRxBytes;
		if (getTrafficBytes(false) - lastTxBytes >= 40960 && rxBytes >= 10240) {
			Thread postStatsThread = new PostStatsThread(this);
			postStatsThread.start();
			for (int i = 0; i < 8; ++i) {
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
				}
				if (!postStatsThread.isAlive()) {
					return;
				}
			}
		}
	}

	/**
	 * Runs ps and waits for it to exit before scanning its output for "Hostapd" past the start of
	 * a line. It shows a warning when no line matches and ignores any failure.
	 */
	private static void checkHostapd() {
		try {
			Process process = Runtime.getRuntime().exec("ps");
			process.waitFor();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			boolean hostapdFound = false;
			while (true) {
				String line = bufferedReader.readLine();
				if (line == null) {
					break;
				}
				int index = line.indexOf("Hostapd");
				if (index > 0) {
					hostapdFound = true;
					break;
				}
			}
			bufferedReader.close();
			process.destroy();
			if (!hostapdFound) {
				AppUtils.showMessage("Fail to start Hotspot due to a bug in latest Motorola update. You need to try again. Reboot your phone if that still doesn't help.");
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * An empty message means success. A failure stops the VPN if warnings were recorded, quits the
	 * API client looper, and shows the message unless it is "hideErr". Success acquires a partial
	 * wake lock (level 1) and a full Wi-Fi lock (mode 1), starts traffic monitoring, and moves the
	 * service to the foreground. finishing is cleared in both cases.
	 */
	public final void onStartDone(String message) {
		if (AppUtils.debuggable) {
			try {
				Process process = Runtime.getRuntime().exec(
						"log" + catCommand + " -c");
				process.waitFor();
			} catch (Exception e) {
			}
		}
		if (message.length() > 0) {
			if (warnings.length() > 0) {
				VpnSetupUtils.stopVpn();
			}
			ApiClientThread.quitLooper();
			if (!message.equals("hideErr")) {
				AppUtils.showMessage("Fail to activate hotspot: " + message);
			}
		} else {
			if (timeoutRunnable != null) {
				AppUtils.updateHotspotPref(3, "Hotspot On (Waiting for 3"
						+ (char) 71 + "..." + ")");
			}
			if (AppUtils.getContext() != null) {
				wakeLock = ((PowerManager) AppUtils.getContext()
						.getSystemService("power"))
						.newWakeLock(1, "TallaLio");
				wakeLock.acquire();
			}
			wifiLock = wifiManager.createWifiLock(1, "TallaLio");
			wifiLock.acquire();
			startTrafficMonitor(true);
			if (AppUtils.getBoolPref("proxy")) {
				AppUtils.sendAddonBroadcast(true);
			}
			if (MyService.instance != null) {
				MyService.instance.setForeground(true);
			}
		}
		finishing = false;
	}

	/**
	 * natEnabled changes only when the call succeeds. The current hotspotInterface and
	 * upstreamInterface are used, so the upstream must be found first.
	 */
	public final boolean setNatEnabled(boolean enable) {
		try {
			Method setNatMethod = (enable ? netManager.getClass()
					.getMethod(enableLower + "Nat", String.class, String.class)
					: netManager.getClass().getMethod(disableLower + "Nat",
					String.class, String.class));
			setNatMethod.invoke(netManager, hotspotInterface, upstreamInterface);
			natEnabled = enable;
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Splits response into a start script and a stop script around "_", for example
	 * "A05E10_R01T01". It resets the manual-mode state, notifies the add-on, builds apConfig from
	 * the SSID and password preferences, and begins the start phase.
	 */
	public final void startHotspot() {
		AppUtils.updateHotspotPref(3, "Starting Hotspot...");
		String[] responseParts = response.split("_");
		if (responseParts.length != 2) {
			AppUtils.showMessage("Reponse Parts error");
		} else {
			startSteps = parseSteps(responseParts[0]);
			stopSteps = parseSteps(responseParts[1]);
		}
		// A wrong number of parts on a first run leaves startSteps null, so the run ends with
		// "Unknown Error".
		if (startSteps == null || startSteps.size() == 0 || stopSteps.size() == 0) {
			onStartDone("Unknown Error");
			return;
		}
		hotspotOn = false;
		manualMode = false;
		useManualConfig = false;
		AppUtils.setBoolPref("manualSettings",
				false);
		if (AppUtils.packageName.equals("TallaLio")) {
			addonRunning = AppUtils.isAddonInstalled();
			if (addonRunning) {
				Intent addonIntent = new Intent("com.tallalio.addon.start");
				// the add-on receives the broadcast even if it is stopped
				addonIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				addonIntent.putExtra("hashCode", AppUtils.generateHashCode());
				AppUtils.getContext().sendBroadcast(addonIntent);
			}
		}
		logBuffer = "";
		if (!AppUtils.debuggable) {
			writeDebugLog();
		}
		apConfig = new WifiConfiguration();
		apConfig.SSID = AppUtils.getPref("pref_hotspot_ssid", true);
		apConfig.preSharedKey = AppUtils.getPref(
				"pref_hotspot_password", true);
		// KeyMgmt index 4 is WPA2_PSK on ICS or later, index 1 is WPA_PSK before it, and index 0
		// is NONE for an open network. WPA takes auth algorithm 0, OPEN (1 is WEP's SHARED).
		if (apConfig.preSharedKey.length() > 0) {
			if (AppUtils.isIcsOrLater()) {
				apConfig.allowedKeyManagement.set(4);
			} else {
				apConfig.allowedKeyManagement.set(1);
			}
			apConfig.allowedAuthAlgorithms.set(0);
		} else {
			apConfig.allowedKeyManagement.set(0);
		}
		// stopIndex of -1 selects the start list in runNextStep.
		startIndex = 0;
		stopIndex = -1;
		wifiWasEnabled = wifiManager.isWifiEnabled();
		runNextStep();
	}

	/**
	 * Undoes only the side effects whose flags are set, then clears cleaningUp so a later cleanup
	 * can run again. The message parameter is not used.
	 */
	public final void onStopDone(String message) {
		if (MyService.instance != null) {
			MyService.instance.setForeground(false);
		}
		// Unregistering is wrapped because it throws if the receiver is already gone.
		if (wifiReceiverRegistered) {
			wifiReceiverRegistered = false;
			try {
				AppUtils.getContext().unregisterReceiver(connectivityReceiver);
			} catch (Exception e) {
			}
		}
		if (fullScreenSet) {
			fullScreenSet = false;
			if (AppUtils.settingsActivity != null) {
				AppUtils.settingsActivity.setFullScreen(false);
			}
		}
		ApiClientThread.quitLooper();
		if (AppUtils.settingsActivity != null) {
			AppUtils.settingsActivity.updateToggle(3, false);
		}
		cleaningUp = false;
	}

	/**
	 * Tears down in a fixed order: the add-on end broadcast, an optional traffic wait, clearing
	 * the client list and pending tasks, NAT before tethering, releasing the locks, then the stop
	 * script. cleaningUp makes repeated calls return until onStopDone clears it.
	 */
	public final void cleanup() {
		if (cleaningUp) {
			return;
		}
		cleaningUp = true;
		AppUtils.updateHotspotPref(3, "Cleaning up...");
		Intent addonIntent = new Intent("com.tallalio.addon.end");
		addonIntent.putExtra("hashCode", AppUtils.generateHashCode());
		AppUtils.getContext().sendBroadcast(addonIntent);
		if (waitOnCleanup) {
			waitForTraffic();
		}
		// A StopTimeoutWarningTask is posted 8 seconds out.
		handler.postDelayed(new StopTimeoutWarningTask(this), 8000L);
		connectedClients.clear();
		if (MyService.instance != null) {
			MyService.instance.onConnectionChanged(0, false, false);
		}
		if (MyService.instance != null) {
			MyService.instance.onBytesUpdate(false, 0, 0);
		}
		startTrafficMonitor(false);
		if (stepRunnable != null) {
			handler.removeCallbacks(stepRunnable);
		}
		if (timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
			timeoutRunnable = null;
		}
		if (natEnabled) {
			setNatEnabled(false);
		}
		if (nextStepRunnable != null) {
			handler.removeCallbacks(nextStepRunnable);
			nextStepRunnable = null;
		}
		if (tetheringOn) {
			setTethering(false);
		}
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
		// Without a parsed stop script, the AP is stopped directly and the stop phase ends at
		// once.
		if (stopSteps == null) {
			stopHotspot();
			onStopDone("Hotspot not started by TallaLio");
			return;
		}
		stopIndex = 0;
		runNextStep();
	}

	/**
	 * Hands the text to a VpnEventRunnable on the handler's thread, so callers on other threads
	 * can report status.
	 */
	public final void postStatus(String info) {
		handler.post(new VpnEventRunnable(this, info));
	}

	/**
	 * Acts only on lines that mention hotspotInterface and contain DHCPACK (adds or updates a
	 * client) or DHCPRELEASE (removes one). It does nothing on Motorola, where polling is used.
	 * For "... aa:bb:cc:dd:ee:ff phone", the label becomes "AA:BB:CC:DD:EE:FF" and extra becomes
	 * "phone", skipping the one character after the MAC.
	 */
	public final void handleDhcpMessage(String message) {
		int eventType = 0;
		if (message.indexOf(hotspotInterface) < 0) {
			return;
		}
		boolean isNew = false;
		int i = message.indexOf(dhcpUpper + "ACK");
		boolean isRemove = false;
		if (i >= 0) {
			eventType = 4;
		} else {
			int j = message.indexOf(dhcpUpper + "RELEASE");
			if (j >= 0) {
				eventType = 5;
			} else {
				return;
			}
		}
		if (vendorType == 1) {
			return;
		}
		try {
			ServerInfo client = new ServerInfo();
			Matcher macMatcher = Pattern.compile(
					"([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})")
					.matcher(message);
			if (macMatcher.find()) {
				client.label = macMatcher.group().toUpperCase();
				if (macMatcher.end() < message.length()) {
					client.extra = message
							.substring(macMatcher.end() + 1);
				}
				if (eventType == 4) {
					Matcher matcher = Pattern.compile(
							"([0-2]?\\d{0,2}\\.){3}([0-2]?\\d{0,2})").matcher(
							message);
					if (matcher.find()) {
						client.value = matcher.group();
					}
				}
				// eventType is 4 for ACK: an existing entry only gets non-empty value and extra
				// copied in, and a new entry gets a timestamp and a placeholder IP text.
				if (eventType <= 4) {
					isNew = true;
					for (int itemIndex = 0; itemIndex < connectedClients
							.size(); ++itemIndex) {
						if (client.label
								.equals(((ServerInfo) connectedClients
										.get(itemIndex)).label)) {
							if (client.value.length() > 0) {
								((ServerInfo) connectedClients
										.get(itemIndex)).value = client.value;
							}
							if (client.extra.length() > 0) {
								((ServerInfo) connectedClients
										.get(itemIndex)).extra = client.extra;
							}
							isNew = false;
							break;
						}
					}
					if (isNew) {
						client.timestamp = System.currentTimeMillis();
						if (client.value.length() == 0) {
							client.value = "negotiating IP address...";
						}
						connectedClients.add(client);
					}
				} else {
					// RELEASE removes the first matching entry, searching from the end of the
					// list.
					for (int clientIndex = connectedClients.size() - 1; clientIndex >= 0; --clientIndex) {
						if (client.label
								.equals(((ServerInfo) connectedClients
										.get(clientIndex)).label)) {
							connectedClients.remove(clientIndex);
							isRemove = true;
							break;
						}
					}
				}
				MyService.instance.onConnectionChanged(
						connectedClients.size(), isNew, isRemove);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The runnable is held so cleanup can cancel it before it runs 10 ms later.
	 */
	public final void scheduleNextStep() {
		nextStepRunnable = new ConnectCheckRunnable(this);
		handler.postDelayed(nextStepRunnable, 10L);
	}

	/**
	 * Reads where the app was launched from; must run on a Looper thread, because the handler
	 * field is created with the instance.
	 */
	public HotspotController() {
		launchedFrom = AppUtils.getPref("launchedFrom", false);
		String hookInfo = insmodCommand + kernelHookFormat + superUserMessage;
	}
}
