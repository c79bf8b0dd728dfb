/*
 * Static helpers around the VPN. startVpnSetup resolves the target hosts, checks that each has a
 * mobile-data route and starts MyVpnService; stopVpn closes the live connection; the other two
 * check or install a bundled certificate. startVpnSetup returns "" on success and an error message
 * otherwise, which callers show or pass to onStartDone.
 */
package com.tallalio;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.security.KeyChain;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.valnevo.proto.PacketRouter;

public final class VpnSetupUtils {

    public static String startVpnSetup() {
        String permissionError = "";
        // The set collects distinct IPv4 addresses as ints, so duplicates from extraInfo and
        // stopInfo collapse into one entry.
        Set set = new HashSet<Integer>();
        if (HotspotController.extraInfo.length() > 0) {
            int extraAddress = AppUtils.resolveIpv4(HotspotController.extraInfo);
            // extraInfo must resolve, and a zero result aborts setup, unlike the stopInfo hosts
            // below, which are skipped when they fail.
            if (extraAddress == 0) {
                return "Data connection not ready on your phone.";
            }
            set.add(Integer.valueOf(extraAddress));
        }
        if (HotspotController.stopInfo.length() > 0) {
            // stopInfo holds host names separated by '_', e.g. "a_b" gives two lookups.
            String stopHosts[] = HotspotController.stopInfo.split("_");
            for (int j = 0; j < stopHosts.length; j++) {
                int stopAddress = AppUtils.resolveHostToInt(stopHosts[j]);
                if (stopAddress != 0) {
                    set.add(Integer.valueOf(stopAddress));
                }
            }
        }
        int warningAddress = 0;
        if (HotspotController.warnings.length() > 0) {
            warningAddress = AppUtils.resolveHostToInt(HotspotController.warnings);
        }
        // Setup needs at least one address and a resolvable warnings host; an empty warnings
        // string leaves warningAddress at 0 and also fails here.
        if (set.size() == 0 || warningAddress == 0) {
            return "DNS Error";
        }
        try {
            // isRunning records whether the file /etc/iproute2/rt_tables exists, and a failed
            // check leaves it unchanged.
            HotspotController.isRunning = (new File((new StringBuilder("/etc/")).append("ip").append("route").append("2/rt_").append("table").append("s").toString())).exists();
        } catch (Exception e) {
        }
        // The message is set before the loop so that any exception from requestRouteToHost is
        // reported as a permission error.
        permissionError = "Data connection permission error on this phone.";
        checkRoutes:
        try {
            Iterator iterator = set.iterator();
            int address;
            // The loop breaks out of the labeled block only when every address has a mobile route;
            // the first false result falls through to the not-established error.
            do {
                if (!iterator.hasNext())
                    break checkRoutes;
                address = ((Integer) iterator.next()).intValue();
            } while (HotspotController.connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, address));
            return "Data connection not established on this phone.";
        } catch (Exception exception) {
            return permissionError;
        }
        // The resolved addresses and the warnings address are stored in PacketRouter statics
        // before MyVpnService is started.
        PacketRouter.pendingSet = set;
        PacketRouter.retryCount = warningAddress;
        Intent intent = new Intent(AppUtils.getContext(), MyVpnService.class);
        AppUtils.getContext().startService(intent);
        return "";
    }

    public static void stopVpn() {
        if (MyVpnService.instance != null)
            MyVpnService.instance.closeConnection("stopVpn");
    }

    /**
     * Returns true only if the bundled raw certificate passes the default trust store's first
     * manager as an RSA client chain; any exception gives false.
     */
    public static boolean isCertificateTrusted() {
        try {
            TrustManagerFactory trustmanagerfactory = TrustManagerFactory.getInstance("X509");
            trustmanagerfactory.init((KeyStore) null);
            X509TrustManager x509trustmanager = (X509TrustManager) trustmanagerfactory.getTrustManagers()[0];
            InputStream inputstream = AppUtils.cachedResources.openRawResource(AppUtils.getResourceId("R.raw.beepia"));
            X509Certificate acertificate[] = {(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputstream)};
            x509trustmanager.checkClientTrusted(acertificate, "RSA");
            return true;
        } catch (Exception exception) {
            exception.toString();
        }
        return false;
    }

    /**
     * Builds a KeyChain install intent carrying the bundled certificate's DER bytes and a fixed
     * display name; if loading or encoding fails it returns null, which InstallCertListener
     * checks.
     */
    public static Intent createCertInstallIntent() {
        Intent intent = KeyChain.createInstallIntent();
        try {
            InputStream inputstream = AppUtils.cachedResources.openRawResource(AppUtils.getResourceId("R.raw.beepca"));
            X509Certificate x509certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputstream);
            intent.putExtra("CERT", x509certificate.getEncoded());
            intent.putExtra("name", "TallaLio");
        } catch (Exception exception) {
            intent = null;
            (new StringBuilder("Fail to install certificate, err=")).append(exception.toString());
        }
        return intent;
    }
}
