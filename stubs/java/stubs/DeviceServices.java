package stubs;

import android.os.INetworkManagementService;
import android.os.ParcelFileDescriptor;
import android.net.IConnectivityManager;
import android.net.InterfaceConfiguration;
import android.net.LinkAddress;
import android.net.ITetheringConnector;
import android.net.IVpnManager;
import android.net.ITetheringEventCallback;
import android.net.TetherStatesParcel;
import android.net.TetheringCallbackStartedParcel;
import android.net.TetheringConfigurationParcel;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.os.IInterface;

import com.android.internal.net.VpnConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the phone's hidden system services that the hotspot steps call by reflection:
 * the network management service and the tethering service (which Robolectric lacks: its
 * tethering calls wait for ever), the Wi-Fi AP calls of the Wi-Fi service, the legacy
 * route call of the connectivity service and the VPN service's tunnel. It is not a device: it
 * keeps the AP's on/off state and configuration and the interfaces' configurations, grants a
 * route while mobile data is up and opens the VPN as a pipe whose configuration it keeps; every
 * other call answers nothing (null, 0 or false), so the steps that need more take their own
 * error paths.
 */
public final class DeviceServices implements InvocationHandler {
	/** The legacy Wi-Fi AP calls that the Wi-Fi service of the phones the app targets has. */
	public interface LegacyWifi {
		void setWifiApEnabled(WifiConfiguration config, boolean enabled);

		int getWifiApEnabledState();

		WifiConfiguration getWifiApConfiguration();
	}

	/**
	 * An interface configuration with the fields that the app reads by reflection on its phones
	 * (SDK 35's class names them mAddr and mFlags).
	 */
	public static final class PhoneInterfaceConfig extends InterfaceConfiguration {
		LinkAddress addr;
		String interfaceFlags = "[down]";

		@Override
		public boolean isActive() {
			return interfaceFlags.contains("up") && addr != null;
		}
	}

	public static final int AP_DISABLED = 11;
	public static final int AP_ENABLED = 13;

	public volatile int apState = AP_DISABLED;
	public volatile WifiConfiguration apConfig = null;
	public volatile boolean mobileData = true;
	public volatile VpnConfig vpnConfig = null;
	private final Map<String, InterfaceConfiguration> interfaces = new ConcurrentHashMap<>();

	public static DeviceServices install() {
		DeviceServices device = new DeviceServices();
		ShadowServiceManager.addBinderService("network_management", INetworkManagementService.class,
				device.proxy(INetworkManagementService.class));
		ShadowServiceManager.addBinderService("wifi", IWifiManager.class, device.proxy(IWifiManager.class, LegacyWifi.class));
		ShadowServiceManager.addBinderService("tethering", ITetheringConnector.class, device.proxy(ITetheringConnector.class));
		ShadowServiceManager.addBinderService("connectivity", IConnectivityManager.class, device.proxy(IConnectivityManager.class));
		ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, device.proxy(IVpnManager.class));
		return device;
	}

	private IInterface proxy(Class<?>... interfaces) {
		return (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, this);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("setWifiApEnabled")) {
			if ((Boolean) args[1]) {
				apConfig = args[0] == null ? apConfig : (WifiConfiguration) args[0];
				apState = AP_ENABLED;
			} else {
				apState = AP_DISABLED;
			}
			return null;
		} else if (name.equals("getWifiApEnabledState")) {
			return apState;
		} else if (name.equals("getWifiApConfiguration")) {
			return apConfig;
		} else if (name.equals("getInterfaceConfig")) {
			return interfaces.getOrDefault(args[0], new PhoneInterfaceConfig());
		} else if (name.equals("setInterfaceConfig")) {
			interfaces.put((String) args[0], (InterfaceConfiguration) args[1]);
			return null;
		} else if (name.equals("listInterfaces")) {
			return interfaces.keySet().toArray(new String[0]);
		} else if (name.equals("requestRouteToHostAddress")) {
			return mobileData;
		} else if (name.equals("establishVpn")) {
			vpnConfig = (VpnConfig) args[0];
			return ParcelFileDescriptor.createPipe()[0];
		} else if (name.equals("registerTetheringEventCallback")) {
			TetheringCallbackStartedParcel started = new TetheringCallbackStartedParcel();
			started.config = new TetheringConfigurationParcel();
			started.config.tetherableWifiRegexs = new String[] { "wl0.1" };
			started.states = new TetherStatesParcel();
			started.tetheredClients = new ArrayList<>();
			((ITetheringEventCallback) args[0]).onCallbackStarted(started);
			return null;
		} else if (name.equals("equals")) {
			return proxy == args[0];
		} else if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		} else if (name.equals("toString")) {
			return "DeviceServices stand-in";
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class) {
			return false;
		} else if (type == long.class) {
			return 0L;
		} else if (type == int.class) {
			return 0;
		}
		return null;
	}
}
