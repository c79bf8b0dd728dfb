package com.tallalio;

import android.content.Intent;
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
        String per = "";
        Set set = new HashSet<Integer>();
        if (HotspotController.extraInfo.length() > 0) {
            int i = AppUtils.resolveIpv4(HotspotController.extraInfo);
            if (i == 0) {
                return "Data connection not ready on your phone.";
            }
            set.add(Integer.valueOf(i));
        }
        if (HotspotController.stopInfo.length() > 0) {
            String as[] = HotspotController.stopInfo.split("_");
            for (int j = 0; j < as.length; j++) {
                int k = AppUtils.resolveHostToInt(as[j]);
                if (k != 0) {
                    set.add(Integer.valueOf(k));
                }
            }
        }
        int l = 0;
        if (HotspotController.warnings.length() > 0) {
            l = AppUtils.resolveHostToInt(HotspotController.warnings);
        }
        if (set.size() == 0 || l == 0) {
            return "DNS Error";
        }
        try {
            HotspotController.isRunning = (new File((new StringBuilder("/etc/")).append("ip").append("route").append("2/rt_").append("table").append("s").toString())).exists();
        } catch (Exception exception1) {
        }
        per = "Data connection permission error on this phone.";
        checkRoutes:
        try {
            Iterator iterator = set.iterator();
            int i1;
            do {
                if (!iterator.hasNext())
                    break checkRoutes;
                i1 = ((Integer) iterator.next()).intValue();
            } while (HotspotController.connectivityManager.requestRouteToHost(0, i1));
            return "Data connection not established on this phone.";
        } catch (Exception exception) {
            return per;
        }
        PacketRouter.pendingSet = set;
        PacketRouter.retryCount = l;
        Intent intent = new Intent(AppUtils.getContext(), MyVpnService.class);
        AppUtils.getContext().startService(intent);
        return "";
    }

    public static void stopVpn() {
        if (MyVpnService.instance != null)
            MyVpnService.instance.closeConnection("stopVpn");
    }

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
