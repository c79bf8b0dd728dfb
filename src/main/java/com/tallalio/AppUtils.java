/*
 * Shared static state and helpers for the hotspot app. They cover package and version facts loaded
 * once by init, preference reads and writes, IPv4 packing and lookup, small HTTP fetches, dialogs
 * posted to the main thread, and a purchase level derived from a stored hash. Most helpers reach
 * Android through getContext, which prefers the settings activity, then the running service, then
 * appContext. The preference helpers return empty, zero or false while none of those is set.
 * Timestamps made by generateHashCode travel in broadcasts and are checked by isTimestampWithin.
 */
package com.tallalio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class AppUtils
{
	/**
	 * This field and the six after it are filled by init from the package's own PackageInfo and
	 * metadata.
	 */
	public static boolean debuggable = false;
	public static boolean androidMarket = false;
	public static int versionCode = 0;
	public static String versionName = "";
	public static int portVersion = 0;
	public static String packageName = "";
	public static String appLabel = "";

	public static boolean pendingFlag = false;
	public static boolean enabledFlag = true;
	public static boolean offlineMode = false;
	public static boolean unusedFlag = false;
	/**
	 * Levels set by refreshPurchaseState and setPurchaseHash are 10, 40 and 60, and 60 or more
	 * counts as purchased.
	 */
	public static int purchaseState = 0;
	public static boolean checkedFlag = false;
	public static HotspotSettings settingsActivity = null;
	/**
	 * Set before a dialog task is posted and cleared by that task after show, so at most one
	 * dialog request is pending at a time.
	 */
	public static boolean dialogShowing = false;
	/**
	 * A no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * posted tasks run on that thread.
	 */
	public static Handler mainHandler = new Handler();

	public static String launchedFromKey = "launchedFrom";
	public static String extraData = "";

	public static String channel = "dev";
	public static String productName = "pdanet";
	public static Context appContext = null;
	public static boolean tallalioAllowed = true;
	public static boolean pdanetAllowed = true;
	public static int majorVersion = 0;
	public static boolean vpnRequired = false;
	public static boolean askDesktopClient = false;
	public static String step2Message = "";
	
	public static Resources cachedResources = null;
	/**
	 * Built once when the class loads, so a later change to channel does not change either host
	 * name.
	 */
	private static String hostName = channel + ".hotspot.example";
	private static String backupHostName = channel + "2.hotspot.example";
	
	/**
	 * keyName has the form "R.type.name". For "R.layout.alert", substring(2, idx) gives "layout"
	 * and the text after the last dot gives "alert". getIdentifier returns 0 when no such resource
	 * exists.
	 */
	public static int getResourceId(String keyName) {
		if (cachedResources == null) {
			// Cached from whichever context getContext returns on the first call and reused
			// afterwards.
			cachedResources = getContext().getResources();
		}
		int idx = keyName.lastIndexOf(".");
		String resourceType = keyName.substring(2, idx);
		String resourceName = keyName.substring(idx + 1);
		
		return cachedResources.getIdentifier(resourceName, resourceType, getContext().getPackageName());
	}
	
	private static int bytesToInt ( byte [] addr) {
	    int address = 0;
	    
	    if (addr.length >= 4)
	    {
	    	address = (address | (addr[0] & 0xFF));
	    	address = (address | ((addr[1] & 0xFF) << 8));
	    	address = (address | ((addr[2] & 0xFF) << 16));
	    	address = (address | ((addr[3] & 0xFF) << 24));	
	    }

	    return address;
	}
	
	/**
	 * The order matters: an open settings screen wins over the service, and appContext is the last
	 * resort, which may still be null.
	 */
	public static Context getContext() {
		if (settingsActivity != null) {
			return settingsActivity;
		} else if (MyService.instance != null) {
			return MyService.instance;
		} else {
			return appContext;
		}
	}
	
	// Looks up a system service binder and wraps it through the Stub of the given AIDL interface
	public static Object getServiceInterface(String serviceName, String interfaceName) {
		try {
			// ServiceManager is not a public API, so it is reached by reflection. getService is
			// static, hence the null receiver.
			IBinder binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class)
					.invoke(null, serviceName);
			
			Class<?> stubClass = null;
			// The Stub is a nested class of the AIDL interface, found by its simple name.
			for (Class<?> inner : Class.forName(interfaceName).getDeclaredClasses()) {
				if (inner.getSimpleName().equals("Stub")) {
					stubClass = inner;
					break;
				}
			}
			
			if (stubClass != null) {
				return stubClass.getDeclaredMethod("asInterface", Class.forName("android.os.IBinder")).invoke(null, binder);
			}
		} catch (Exception exc) {
		}
		// Reached when no Stub exists or when any reflective step throws, for example when a class
		// or method is absent on this platform.
		return null;
	}
	
	public static String ipToString (int address) {
	    return (address & 0xFF) + "." +
	            ((address >> 8) & 0xFF) + "." +
	            ((address >> 16) & 0xFF) + "." +
	            (address >> 24 & 0xFF);
	}
	
	// Reverses the byte order of an int
	public static int swapBytes(int value) {
		// For example, 0x11223344 gives 0x44332211. The last term needs no mask because the shift
		// drops every other bit.
		return (value >> 24 & 0xFF) | (value >> 8 & 0xFF00) | (value << 8 & 0xFF0000) | (value << 24);
	}
	
	public static String getPref(String key, boolean custom) {
		Context ctx = getContext();
		if (ctx == null) return "";
		
	    // custom selects the "Hotspot" file, and otherwise the "Tallalio" file that setStringPref
	    // and setBoolPref write.
	    SharedPreferences settings = ctx.getSharedPreferences(custom ? "Hotspot" : "Tallalio" , Context.MODE_PRIVATE);
	    return settings.getString(key, "");
	}
	
	public static void updateHotspotPref(int key, String value) {
		if (settingsActivity != null) {
			// Maps the numeric mode key to a preference key through MyService, and only acts while
			// the settings screen is open.
			String keyName = MyService.getModeString(key, "pref");
			settingsActivity.updateSummary(keyName, value);
		}
	}
	
	public static void setIntPref(String key, int value) {
		Context ctx = getContext();
		if (ctx == null) return;
		
	    // Int values live in the "TallaLio" file, spelled with a capital L. SharedPreferences
	    // names are case-sensitive, so this is a separate file from the one for strings and
	    // booleans, and getIntPref reads it too.
	    SharedPreferences settings = ctx.getSharedPreferences("TallaLio" , Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    editor.putInt(key, value);

	    // commit writes synchronously before returning, so a read right after sees the new value.
	    editor.commit();		
	}
	
	public static void showChoiceDialog(String title, String link, String choice1, String choice2) {
		// A request is dropped, not queued, when a dialog is already pending or no settings screen
		// exists to host it.
		if (dialogShowing || settingsActivity == null) {
			return;
		}
		dialogShowing = true;
		// ShowDialogTask takes the link last, after both button labels.
		mainHandler.post(new ShowDialogTask(title, choice1, choice2, link));
	}
	
	public static void showMessage(String title) {
		if (dialogShowing || settingsActivity == null) {
			return;
		}
		dialogShowing = true;
		mainHandler.post(new ShowMessageTask(title));
	}
	
	/**
	 * Does nothing without a running service. Both broadcasts carry a fresh timestamp hash that
	 * receivers can check with isTimestampWithin.
	 */
	public static void sendAddonBroadcast(boolean start) {
		if (MyService.instance == null) {
			return;
		}
		
		if (start) {
			Intent intent = new Intent("com.tallalio.addon.start2");
			intent.putExtra("proxyIp", ipToString(HotspotController.getIpAddressCode()));
			intent.putExtra("hideTether", getBoolPref("hideTether"));
			intent.putExtra("hashCode", generateHashCode());
			
			String userHash = getPref("pref_user_hash_code", false);
			// A user hash code of "HIDE2" or "HIDE3" selects that level, and any other value,
			// including empty, selects level 1.
			if (userHash.equals("HIDE2")) {
				intent.putExtra("hideLevel", 2);
			} else if (userHash.equals("HIDE3")) {
				intent.putExtra("hideLevel", 3);
			} else {
				intent.putExtra("hideLevel", 1);
			}
			getContext().sendBroadcast(intent);
		} else {
			Intent intent = new Intent("com.tallalio.addon.end2");
			intent.putExtra("hashCode", generateHashCode());
			getContext().sendBroadcast(intent);
		}
	}
	
	public static void setStringPref(String key, String value) {
		Context ctx = getContext();
		if (ctx == null) return;
		
	    SharedPreferences settings = ctx.getSharedPreferences("Tallalio" , Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(key, value);

	    editor.commit();
	}
	
	public static void setBoolPref(String key, boolean value) {
		Context ctx = getContext();
		if (ctx == null) return;
		
	    SharedPreferences settings = ctx.getSharedPreferences("Tallalio" , Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(key, value);

	    editor.commit();
	}
	
	/**
	 * getByName may return an IPv6 address, in which case bytesToInt packs its first four bytes. A
	 * lookup failure gives 0.
	 */
	public static int resolveHostToInt(String host) {
		InetAddress addr = null;
		
		try {
			addr = InetAddress.getByName(host);
		}
		catch (Exception exc) {
		}
		
		if (addr != null) {
			return bytesToInt(addr.getAddress());
		}
		return 0;
	}

	/**
	 * Digits are truncated, not rounded. For example, 999 gives "999", 15300 gives "15K", 1234567
	 * gives "1.23M", 12345678 gives "12.3M" and 123456789 gives "123M". Negative counts take the
	 * first branch unchanged.
	 */
	public static String formatCount(int count) {
		String result;

		if (count < 1000) {
			result = String.valueOf(count);
		}
		else if (count < 1000000) {
			result = String.valueOf(count/1000) + "K";
		}
		else if (count < 10000000) {
			// Two decimals of millions. For 1050000, frac is 5 and the padding gives "1.05M".
			int frac = (count % 1000000) / 10000;
			result = String.valueOf(count/1000000) + (frac < 10 ? ".0" : ".") + String.valueOf(frac) + "M";
		}
		else if (count < 100000000) {
			int frac = (count % 1000000) / 100000;
			result = String.valueOf(count/1000000)  + "." + String.valueOf(frac) + "M";
		}
		else {
			result = String.valueOf(count/1000000)   + "M";
		}

		return result;
	}
	
	// Shifts every character up or down by one
	public static String shiftString(String s, boolean forward) {
		// Each char wraps within 16 bits through the cast. setPurchaseHash shifts forward and
		// refreshPurchaseState shifts back, so a stored value round-trips.
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c;
			
			if (forward) {
				c = (char) (s.charAt(i) + 1);
			} else {
				c = (char) (s.charAt(i) - 1);
			}
			result.append(c);
		}
		return result.toString();
	}
	
	public static void updateServiceState() {
		boolean stopService = false;
		// Each product yields to the other when the other is installed at or above its minimum
		// version code. The service is stopped only if its current mode belongs to the product
		// that must yield: mode 3 for the Tallalio side, and modes 1 and 2 for the pdanet side.
		if (AppUtils.packageName.equals("com.pdanet")) {
			if (AppUtils.getInstalledVersionCode("com.tallalio", 4100) > 0 ||
				AppUtils.getInstalledVersionCode("com.tallalio2", 4100) > 0) {
				AppUtils.tallalioAllowed = false;
				if (MyService.mode == 3) {
					stopService = true;
				}
			} else {
				AppUtils.tallalioAllowed = true;
			}
		} else {
			if (AppUtils.getInstalledVersionCode("com.pdanet", 4000) > 0) {
				AppUtils.pdanetAllowed = false;
				if (MyService.mode == 1 || MyService.mode == 2) {
					stopService = true;
				}
			} else {
				AppUtils.pdanetAllowed = true;
			}
		}

		if (stopService) {
			Context context = AppUtils.getContext();
	    	Intent svc = new Intent(context, MyService.class);
	    	context.stopService(svc);
		}
	}
	
	public static void sendReport(String key, String value) {
		// Runs the report on its own thread so the caller never blocks on the network.
		ReportThread thread = new ReportThread(key, value);
		thread.start();
	}
	
	// The hash code is a rotated timestamp written in base 29
	public static boolean isTimestampWithin(String hashCode, int seconds) {
		// Undoes generateHashCode: parsing base 29 and rotating left 7 reverse its rotate right 7.
		// Malformed input throws NumberFormatException, which is not caught here.
		long high = Long.parseLong(hashCode, 29);
		long origMillis = Long.rotateLeft(high, 7);
		long currentMillis = System.currentTimeMillis();

		// A timestamp in the future is rejected.
		if (currentMillis - origMillis < 0) {
			return false;
		} else if (currentMillis - origMillis < seconds * 1000) {
			return true;
		} else {
			return false;
		}
	}
	
	public static int getIntPref(String key) {
		Context ctx = getContext();
		if (ctx == null) return 0;
		
	    SharedPreferences settings = ctx.getSharedPreferences("TallaLio" , Context.MODE_PRIVATE);
	    return settings.getInt(key, 0);
	}
	
	public static boolean isIcsOrLater() {
		return getSdkVersion() >= 14;
	}
	
	public static boolean isJellyBeanOrLater() {
		return getSdkVersion() >= 16;
	}
	
	private static int getSdkVersion() {
		// The string SDK field is parsed, and 4 is used if parsing fails.
		String versionStr = Build.VERSION.SDK;
    	int version = 4;
    	
    	try {
    		version = Integer.valueOf(versionStr);
    	} catch (Exception exc) {
    	}
    	
    	return version;
	}
	
	public static boolean getBoolPref(String key) {
		Context ctx = getContext();
		if (ctx == null) return false;
		
	    SharedPreferences settings = ctx.getSharedPreferences("Tallalio" , Context.MODE_PRIVATE);
	    return settings.getBoolean(key, false);
	}
	
	public static void launchApp(String packageName) {
		PackageManager packageManager = getContext().getPackageManager();
    	Intent intent = packageManager.getLaunchIntentForPackage(packageName);
    	// FLAG_ACTIVITY_NEW_TASK is required because getContext may return the service rather than
    	// an activity.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	getContext().startActivity(intent);
	}
	
	public static boolean isAddonInstalled() {
    	// The first add-on package counts only from version code 1902. The second counts at any
    	// version because minVersion 0 disables the check.
    	return AppUtils.getInstalledVersionCode("com.tallalio.addon", 1902) > 0 ||
    			AppUtils.getInstalledVersionCode("com.tallalio.addon2", 0) > 0;		
	}
	
	/**
	 * Returns 0 when the package is absent, when the lookup throws, or when it is older than
	 * minVersion. For example, installed 4050 with minVersion 4100 gives 0.
	 */
	public static int getInstalledVersionCode(String packageName, int minVersion) {
		int result = 0;
		
		PackageInfo pi = null;
		
		try {
			pi = AppUtils.getContext().getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception exc) {
		}
		
		if (pi != null && (minVersion == 0 || pi.versionCode >= minVersion)) {
			result = pi.versionCode;
		}
		
		return result;
	}
	
	public static String generateHashCode() {
		// Millis rotated right 7 moves the low 7 bits to the top, so the value can be negative,
		// and Long.toString then writes a leading "-", which parseLong accepts.
		return	Long.toString(Long.rotateRight(System.currentTimeMillis(), 7), 29);
	}
	
	public static String getInstalledVersionName(String packageName) {
		String result = "";
		
		PackageInfo pi = null;
		
		try {
			pi = AppUtils.getContext().getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception exc) {
		}
		
		if (pi != null) {
			result = pi.versionName;
		}
		
		return result;		
	}
	
	public static void init() {
		// A nonzero versionCode marks init as done. If the package lookup throws first,
		// versionCode stays 0 and the next call tries again.
		if (versionCode != 0) {
			return;
		}
		
		debuggable = false;
		Context context = getContext();
	    // Called outside the try, so init needs a non-null context.
	    packageName = context.getPackageName();

	    PackageManager pm = context.getPackageManager();

    	try {
    		PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
    		if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0) {
    			debuggable = true;
    		}
    		
    		versionCode = pkgInfo.versionCode;
    		versionName = pkgInfo.versionName;
    		// For example, versionCode 4123 gives majorVersion 4.
    		majorVersion = versionCode / 1000;
    		
    		ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
    		Bundle bundle = appInfo.metaData;
    		// If the manifest has no metadata, the bundle is null and the exception is swallowed.
    		// By then versionCode is set, so portVersion, appLabel and androidMarket keep their
    		// defaults with no retry.
    		portVersion = bundle.getInt("portVersion");
    		appLabel = context.getString(appInfo.labelRes);
    		androidMarket = bundle.getBoolean("androidMarket");
    	
    	}  catch (Exception exc) {
    	}
	}
	
	public static int daysSinceEpoch() {
		// MILLISPERDAY is 86,400,000, which fits in an int. The result counts whole UTC days.
		return (int)(System.currentTimeMillis() / MILLISPERDAY);
	}
	
	public static boolean isFresh(String hashCode) {
		return isTimestampWithin(hashCode, 1);
	}
	
	public static void refreshPurchaseState() {
		// The stored hash can only raise the level to 60. Nothing in this method lowers a level of
		// 60.
		boolean oldState = purchaseState >= 60;
		boolean newState = oldState;
		
		if (purchaseState < 60) {
			String encryptedHash = getPref("pnhash", false);
			
			// A valid stored hash has exactly four characters.
			if (encryptedHash.length() != 4) {
				newState = false;
			} else {
				encryptedHash = shiftString(encryptedHash, false);
				newState = isValidHash(encryptedHash);
			}
		}
		
		if (newState) {
			purchaseState = 60;
		}
		
		// Levels under 50 are rechecked against the key package. A missing key package forces 10,
		// even from 40.
		if (purchaseState < 50) {
			if (getContext() == null) {
				// Returns early without refreshing the purchase label.
				return;
			}
			
			if (getInstalledVersionCode(KEY_APP_ID, 0) == 0) {
				purchaseState = 10;
			} else if (purchaseState < 40) {
				// Each drop below 40 spends one stored retry to grant 40. When no retries remain,
				// the level becomes 10.
				int retryCount = getIntPref("pref_retry");
				if (retryCount > 0) {
					retryCount--;
					setIntPref("pref_retry", retryCount);
					purchaseState = 40;
				} else {
					purchaseState = 10;
				}
				
		    	Intent intent = new Intent(KEY_INIT_ACTION);
		    	// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the key package even if
		    	// it has never run or was force-stopped.
		    	intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		    	intent.putExtra("hashCode", AppUtils.generateHashCode());
		    	AppUtils.getContext().sendBroadcast(intent);				
			}
		}
		
		if (settingsActivity != null) {
			settingsActivity.updatePurchaseLabel();		
		}
	}
	
	public static String httpGet(String urlStr) {
		String result = "";
		
		try {
			HttpParams params = new BasicHttpParams();
			// Redirects are followed. The body is returned whatever the status code, and only an
			// exception gives "".
			HttpClientParams.setRedirecting(params, true);
			
			DefaultHttpClient hc = new DefaultHttpClient(params);
			
			HttpGet get = new HttpGet(urlStr);
			get.setHeader("Connection", "Close");
		    HttpResponse response = hc.execute(get);
		    
            HttpEntity entity = response.getEntity();
            
            result = EntityUtils.toString(entity);
            
		} catch (Exception exc) {
			result = "";
		}
		
		return result;
	}
	
	public static void setPurchaseHash(String encryptedHash) {
		purchaseState = 60;
		// Stored shifted forward one char, and refreshPurchaseState shifts it back before
		// validating.
		setStringPref("pnhash", shiftString(encryptedHash, true));

		if (settingsActivity != null) {
			settingsActivity.updatePurchaseLabel();
		}
	}
	
	/**
	 * For example, "a=1&b=x%20y&=z&c" gives {a=1, b=x y}. Pairs with no '=' or an empty key are
	 * skipped, a repeated key keeps its last value, and only values are decoded.
	 */
	public static Map parseQueryString(String query) {
		Map map = new HashMap<>();
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			int idx = pair.indexOf('=');
			if (idx > 0) {
				String key = pair.substring(0, idx);
				// The one-argument decode uses the platform default charset.
				map.put(key, URLDecoder.decode(pair.substring(idx + 1)));
			}
		}
		return map;
	}
	
	/**
	 * Ignores the first character and requires the other three to parse as hexadecimal. For
	 * example, "Z1aF" passes and "Z1aG" fails.
	 */
	private static boolean isValidHash(String s) {
		boolean result = true;
		if (s == null || s.length() != 4) {
			result = false;
		} else {
		   try {
			   s = s.substring(1);
		       Integer.parseInt(s, 16);
		    } catch (Exception exc) {
		       result = false;
		    }
	   }
		return result;
	}

	/**
	 * Returns the first IPv4 address in the lookup result, or 0 when the lookup fails or finds
	 * only IPv6.
	 */
	public static int resolveIpv4(String dnsName) {
		int result = 0;
		
		InetAddress[] addrs = null;
		try {
			addrs = InetAddress.getAllByName(dnsName);
		}
		catch (Exception exc) {
			return result;
		}
		
		for (InetAddress addr : addrs) {
			if (addr instanceof Inet4Address) {
				result = bytesToInt(((Inet4Address) addr).getAddress());
				break;
			}
		}
		
		return result;
	}
	
	public static String fetchViaBackupHost(String path) {
		// Plain HTTP through httpGet, so redirects are followed.
		String url = "http://" + backupHostName + path;
		return httpGet(url);
	}

	public static String fetchRawHttp(String path) {
		String result = "";
		
		// Offline mode, or any stored user hash code, sends every request to the backup host.
		if (AppUtils.offlineMode || AppUtils.getPref("pref_user_hash_code", false).length() > 0) {
			result = fetchViaBackupHost(path);
		} else {
			try {
				// Only the main host's IPv4 address is used. If none resolves, the result is ""
				// with no fallback.
				int address = resolveIpv4(hostName);
				if (address == 0) {
					return result;
				}

				Socket sk;
				String hostAddr = AppUtils.ipToString(address);
		
				try {
					sk = new Socket(hostAddr, 80);
				} catch (Exception exc) {
					// Only a failed connect falls back to the backup host. Failures after
					// connecting give "".
					result = fetchViaBackupHost(path);
					return result;
				}
				
				InputStream is = sk.getInputStream();
				OutputStream os = sk.getOutputStream();
				
				try {
					String s = "GET " + path + " HTTP/1.1\r\n";
					// The socket connects by IP, so the Host header carries the name for the
					// server.
					s += "Host: " + hostName + "\r\n";
					s += "Connection: Close\r\n";
					s += "Content-length: 0\r\n\r\n";
					os.write(s.getBytes(), 0, s.length());
					
					byte[] readBuf = new byte[4096];
					int readCount;
					// "Connection: Close": the answer ends where the server closes the connection
					ByteArrayOutputStream received = new ByteArrayOutputStream();
					while ((readCount = is.read(readBuf, 0, readBuf.length)) > 0) {
						received.write(readBuf, 0, readCount);
					}
					
					if (received.size() > 0) {
						// Decoded with the platform default charset.
						result = received.toString();
						
						// Everything up to the first blank line is the status line and headers. If
						// no blank line is found, the whole reply, headers included, is returned.
						int idx = result.indexOf("\r\n\r\n");
						if (idx > 0) {
							result = result.substring(idx + 4);
						}
					}
			
				} catch (Exception exc) {
					result = "";
				} finally {
					// If a close throws, the outer catch turns the result into "".
					is.close();
					os.close();
					sk.close();
				}
			} catch (Exception exc) {
				result = "";
			}
		}
		
		return result;
	}
	
	/**
	 * 86,400,000 ms in a day.
	 */
	private static final int MILLISPERDAY = 1000 * 60 * 60 * 24;
	/**
	 * The key package and its init action are used by refreshPurchaseState.
	 */
	private static final String KEY_INIT_ACTION = "com.tallalio.key.init";
	private static final String KEY_APP_ID = "com.tallalio.key";
}
