/*
 * Runs a worker thread with its own Looper. The thread starts the hotspot through
 * HotspotController and then runs posted tasks until its looper is quit. Static helpers talk to
 * the server: requestData builds parameters with buildQueryParams and sends them through
 * postRequest, which Base64-encodes them into the URL query and Base64-decodes the reply. The
 * reply is then parsed into a map. getPurchaseUrl puts a smaller parameter set into a stored URL
 * template. The static instance is set only while run is active, and quitLooper and the posting
 * branch of stopHotspot dereference it.
 */
package com.tallalio;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ApiClientThread extends Thread {
   /**
    * Set at the start of run and cleared after the looper exits, so it is null whenever no worker
    * thread is inside run.
    */
   public static ApiClientThread instance = null;
   public static String scriptExtension = ".php";
   /**
    * Created inside run on the worker thread, so tasks posted through it execute on the worker's
    * Looper.
    */
   public Handler handler = null;
   public HotspotController hotspot = null;

   /**
    * Returns the decoded body, or an empty string after showing a message when the fetch yields
    * nothing or the body fails to decode. The loop repeats only in the 502 case.
    */
   private static String postRequest(String path, String params) {
      String response;
      String fullUrl;
      while(true) {
         response = "";
         fullUrl = "";
         try {
            // scriptExtension is public, static and mutable, so changing it changes the path of
            // every request, e.g. /tallalio/<productName>/<path>.php.
            fullUrl = "/tallalio/" + AppUtils.productName + "/" + path + scriptExtension;
            // Base64 with flag 0 can contain '+', '/', '=' and line breaks, so URL encoding is
            // needed to keep the value intact in the query string.
            String encoded = URLEncoder.encode(Base64.encodeToString(params.getBytes(), 0), "utf-8");
            fullUrl += "?p=" + encoded;
            response = AppUtils.fetchRawHttp(fullUrl);
         } catch (IOException e) {
            // An IOException leaves response empty, so the no-network message below also follows
            // and "" is returned.
            AppUtils.showMessage("\u7f51\u7edc\u9519\u8bef:" + e.toString());
         }

         if(response.length() <= 0) {
            AppUtils.showMessage("\u5728\u4f60\u7684\u624b\u673a\u4e0a\u672a\u68c0\u6d4b\u5230\u7f51\u7edc. \u8bf7\u786e\u4fdd\u4f60\u7684\u6570\u636e\u670d\u52a1\u826f\u597d\uff0c\u7136\u540e\u518d\u6b21\u91cd\u8bd5.");
            return "";
         }

         // a 502 answer is retried once, after which the flag stays set
         if(AppUtils.offlineMode || !response.contains("Error 502")) {
            break;
         }
         AppUtils.offlineMode = true;
      }

      try {
         // The body must itself be Base64. A bad body is sent to sendReport with the URL and raw
         // text before "" is returned.
         return new String(Base64.decode(response, 0));
      } catch (Exception e) {
         AppUtils.sendReport("decode", fullUrl + "~" + response);
         AppUtils.showMessage("Fail to decode " + response.length());
         return "";
      }
   }

   /**
    * Builds an '&'-joined string of URL-encoded key=value pairs. Pair order follows HashMap
    * iteration and is not fixed. With false, only the carrier and basic build fields are sent, as
    * getPurchaseUrl does.
    */
   private static String buildQueryParams(boolean includeIdentifiers) {
      Map params = new HashMap();
      if(includeIdentifiers) {
         params.put("iface", HotspotController.wifiInterface);
         params.put("iface" + HotspotController.apUpper + "Stock", HotspotController.tetherIfaces);
         params.put("hashCode", AppUtils.getPref("pref_user_hash_code", false));

         int installDateSaved = AppUtils.getIntPref("anzhuangri");
         int today = AppUtils.daysSinceEpoch();
         int daysSinceInstall = today - installDateSaved;
         // A missing saved day (0) or one later than today resets the install day to today.
         // Example: saved 19000 and today 18990 gives -10, which becomes 0.
         if(installDateSaved == 0 || daysSinceInstall < 0) {
            AppUtils.setIntPref("anzhuangri", today);
            daysSinceInstall = 0;
         }

         int lastUseDate = AppUtils.getIntPref("shiyongri");
         int usesToday;
         // On a new day the xia2 counter is zeroed; otherwise today's stored value is sent.
         if (lastUseDate != today) {
            AppUtils.setIntPref("shiyongri", today);
            AppUtils.setIntPref("xia2", 0);
            usesToday = 0;
         } else {
            usesToday = AppUtils.getIntPref("xia2");
         }

         // Six fields joined by underscores: purchaseState, days since install, usesToday, the
         // pref_ck value, package name, and 1 or 0 for androidMarket, e.g. 2_5_3_key_pkg_1.
         String hashTag = AppUtils.purchaseState + "_" + daysSinceInstall + "_" + usesToday;
         String apiKey = AppUtils.getPref("pref_ck", false);
         hashTag = hashTag + "_" + apiKey;
         hashTag = hashTag + "_" + AppUtils.packageName;
         hashTag = hashTag + "_" + (AppUtils.androidMarket ? 1 : 0);
         params.put("hashTag", hashTag);

         try {
            params.put("verionName", AppUtils.versionName);
            params.put("versionCode", String.valueOf(AppUtils.versionCode));
         } catch (Exception ignored) {
         }
      }

      String carrierName = HotspotController.telephonyManager.getNetworkOperatorName();
      if(carrierName != null) {
         params.put("carrier", carrierName);
         if(includeIdentifiers) {
            boolean isGsm = HotspotController.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
            params.put("gsm", isGsm ? "1" : "0");
         }
      }

      params.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
      params.put("manufacturer", Build.MANUFACTURER);
      params.put("model", Build.MODEL);
      if(includeIdentifiers) {
         params.put("product", Build.PRODUCT);
         params.put("buildNumber", Build.DISPLAY);
         params.put("osRelease", Build.VERSION.RELEASE);
      }

      String result = "";
      // A pair whose encoding throws is dropped without stopping the loop.
      for(String key : (Set<String>) params.keySet()) {
         try {
            result = result + "&" + key + "=" + URLEncoder.encode((String) params.get(key), "utf-8");
         } catch (Exception ignored) {
         }
      }

      // Strips the '&' that precedes the first pair.
      return result.substring(1);
   }

   /**
    * Returns the map only when errCode is "0". A prompt dialog, or else any errMsg, is shown
    * first, even on success. An empty reply or a missing errCode yields null.
    */
   public static Map requestData(String path) {
      String response = postRequest(path, buildQueryParams(true));
      if(response.length() == 0) {
         return null;
      }

      Map data = AppUtils.parseQueryString(response);
      String errCode = (String) data.get("errCode");
      if(errCode == null) {
         AppUtils.showMessage("Bad Internet Connection. Please try again later.");
         return null;
      }

      String prompt = (String) data.get("prompt");
      if(prompt != null) {
         AppUtils.showChoiceDialog(prompt, (String) data.get("postPromptUrl"), (String) data.get("ok"), (String) data.get("cancel"));
      } else {
         String errMsg = (String) data.get("errMsg");
         if(errMsg != null) {
            AppUtils.showMessage(errMsg);
         }
      }

      if (!errCode.equals("0")) {
         return null;
      }

      return data;
   }

   /**
    * Posting the quit task to the worker's own handler makes loop() return, so run performs its
    * cleanup.
    */
   public static void quitLooper() {
      instance.handler.post(new QuitLooperTask());
   }

   public static void startWorker() {
      Thread thread = new ApiClientThread();
      thread.start();
   }

   /**
    * Without a worker, this stops the hotspot directly and turns Wi-Fi off only if stopHotspot
    * returned no error text. With a worker, it notifies the service and posts the cleanup to the
    * thread that started the hotspot.
    */
   public static void stopHotspot() {
      if(instance == null) {
         AppUtils.showMessage("Warning: Hotspot not started by TallaLio. Stopping anyway.");
         if(HotspotController.isHotspotReady()) {
            String err = HotspotController.stopHotspot();
            if(err.length() > 0) {
               AppUtils.showMessage(err);
            } else {
               HotspotController.wifiManager.setWifiEnabled(false);
            }
         }

         if(AppUtils.settingsActivity != null) {
            AppUtils.settingsActivity.updateToggle(3, false);
         }
      } else {
         MyService.instance.postToggle(false);
         instance.handler.post(new StopHotspotTask());
      }
   }

   public static String getPurchaseUrl() {
      String url_res = AppUtils.getPref("pref_purchase_url", false);
      if(url_res.length() == 0) {
         url_res = "http://store.example/buy";
      }

      String params = buildQueryParams(false);
      String encoded = Base64.encodeToString(params.getBytes(), 0);

      try {
         encoded = URLEncoder.encode(encoded, "utf-8");
      } catch (Exception ignored) {
      }

      // String.replace substitutes every "##" in the template with the encoded parameters.
      url_res = url_res.replace("##", encoded);
      return url_res;
   }

   /**
    * instance and handler are set before startHotspot, so tasks posted during startup have a
    * target. After loop returns, shared state is cleared and the service, if present, stops
    * everything.
    */
   public final  void run() {
      instance = this;
      Looper.prepare();
      this.handler = new Handler();
      this.hotspot = new HotspotController();
      HotspotController.finishing = true;
      this.hotspot.startHotspot();
      Looper.loop();
      this.hotspot = null;
      instance = null;
      if(MyService.instance != null) {
         MyService.instance.stopAll();
      }

   }
}
