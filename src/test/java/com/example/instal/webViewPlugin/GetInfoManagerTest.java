/*
 * Checks GetInfoManager's three device lookups under Robolectric: an upper-case code taken from
 * the default locale, the advertising ID, and the limit-ad-tracking flag. The last two go through
 * the AdvertisingIdClient stub, whose values live in the activity's own SharedPreferences. A null
 * context makes a lookup fail, and the tests expect it to give an empty string or false. For the
 * ID, the failure is also logged under the Unity tag.
 */
package com.example.instal.webViewPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GetInfoManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void languageIsUpperCasedByTheRootLocale() {
        Locale.setDefault(new Locale("it", "IT"));
        assertEquals("IT", GetInfoManager.GetLanguage());
    }

    @Test
    public void advertisingIdIsStableOrEmptyWithTheFailureLogged() {
        String id = GetInfoManager.GetAdvertisingId(activity);
        assertFalse(id.isEmpty());
        // A second call must give the same ID, which holds because the stub stores its first
        // random UUID and reads it back.
        assertEquals(id, GetInfoManager.GetAdvertisingId(activity));

        // The stub dereferences the context, so null fails inside GetInfoManager, which answers an
        // empty string and reports through UnitySendMessage, logged as object.method: message.
        assertEquals("", GetInfoManager.GetAdvertisingId(null));
        assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg
                .startsWith("InstalBanner300x250.LogJava: Exception when getting ad id from java: "));
    }

    @Test
    public void limitAdvertisingGivesTheFlagOrFalseWhenTheLookupFails() {
        // Writes straight into the stub's preference file so the flag reads back true; commit is
        // synchronous, so the value is stored before the lookup runs.
        activity.getSharedPreferences("AdvertisingIdClient", Context.MODE_PRIVATE).edit()
                .putBoolean("limitAdTracking", true).commit();
        assertTrue(GetInfoManager.GetLimitAdvertising(activity));
        // With null the lookup fails and the answer falls back to false even though the stored
        // flag is true.
        assertFalse(GetInfoManager.GetLimitAdvertising(null));
    }
}
