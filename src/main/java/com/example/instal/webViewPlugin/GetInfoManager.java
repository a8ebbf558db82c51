/*
 * Reads device facts for the Unity side: the default locale's language code in upper case, the
 * advertising ID and the limit-ad-tracking flag. Each advertising lookup queries the Play services
 * client on every call. If the lookup throws, it falls back to an empty string or to false.
 */
package com.example.instal.webViewPlugin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class GetInfoManager {


    WebBridge bridge;
    String language = "";

    public GetInfoManager(Context context, WebBridge _bridge) {
        bridge = _bridge;
        // Locale.ROOT makes the upper-casing independent of the device locale, so "en" becomes
        // "EN" everywhere; the field keeps the value taken when the object is built, while
        // GetLanguage reads the current locale on each call.
        language = Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
    }

    public static String GetLanguage() {
        return Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
    }

    public static String GetAdvertisingId(Activity activity) {
        String adId = "";
        try {
            // The lookup blocks, and the client rejects calls made on the main thread; any such
            // failure lands in the catch below.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
            adId = adInfo.getId();
        } catch (Exception e) {
            // The exception message goes to a Unity object's LogJava handler, and the method still
            // returns the empty ID.
            UnityPlayer.UnitySendMessage("InstalBanner300x250", "LogJava", "Exception when getting ad id from java: " + e.getMessage());
        }
        return adId;
    }

    public static boolean GetLimitAdvertising(Context context) {
        boolean result = false;

        // Any failure gives false, so a false result cannot be told apart from a lookup that
        // failed.
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            result = adInfo.isLimitAdTrackingEnabled();
        } catch (Exception e) {
        }

        return result;
    }

}
