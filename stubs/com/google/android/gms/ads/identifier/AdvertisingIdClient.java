// A plain stand-in for Google Play services' AdvertisingIdClient, which binds to Play services on a
// device. The ID is made once at random and kept in the context's own SharedPreferences, so the same
// device answers the same ID; the limit-ad-tracking flag is read from there too, false where unset.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

    /**
     * Play services' version throws IllegalStateException on the main thread and declares checked
     * exceptions; this one does neither.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AdvertisingIdClient", Context.MODE_PRIVATE);
        if (!preferences.contains("id")) {
            preferences.edit().putString("id", UUID.randomUUID().toString()).commit();
        }
        return new Info(preferences.getString("id", ""), preferences.getBoolean("limitAdTracking", false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
