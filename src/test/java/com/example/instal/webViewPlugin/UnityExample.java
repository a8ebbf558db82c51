// The start: does Unity's part and no more, under Robolectric as Android's host. Run it with the
// command in README.md; surefire's default run leaves it out.
package com.example.instal.webViewPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        // System properties from the command line steer the run; size must be WIDTHxHEIGHT, so
        // "300x250" gives init(300, 250), and a value without an x fails at size[1].
        String[] size = System.getProperty("size", "300x250").split("x");
        String url = System.getProperty("url", "");
        String value = System.getProperty("value", "1");
        // Set before the bridge is made, as WebBridgeTest's setUp does, so the plug-in and
        // GetInfoManager have an activity to use.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Counts frames and keeps the latest JPEG, which is written to target/frame.jpg at the end
        // if any frame came.
        AtomicInteger frames = new AtomicInteger();
        AtomicReference<byte[]> lastFrame = new AtomicReference<>();

        WebBridge bridge = new WebBridge();
        bridge.SetUnityBitmapCallback(readData -> {
            frames.incrementAndGet();
            lastFrame.set(readData.Buffer);
        });
        bridge.SetUnityStringCallback((methodName, text) -> System.out.println(methodName + ": " + text));
        bridge.init(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        if (url.isEmpty()) {
            bridge.loadHtml(System.getProperty("html", "<p>Hello from Unity</p>"));
        } else {
            bridge.loadUrl(url);
        }
        // The script runs twice: without a method name its result goes nowhere, and under a method
        // name the JSON result is printed as method: value.
        String js = System.getProperty("js", "[1, 2].length");
        bridge.loadJavascript(js);
        bridge.loadJavascript(js, System.getProperty("method", "OnJavascriptResult"));
        // Frames are only drawn while the main looper is idled, so without these waits nothing
        // would render.
        runUiThreadFor(500);
        // The count printed after stopping and the one printed after restarting and running 200 ms
        // more show whether frames resumed.
        bridge.stopWebviewRendering();
        System.out.println("frames: " + frames.get());
        bridge.startWebviewRendering();
        runUiThreadFor(200);
        // dispose comes before the second count, so that count holds only frames drawn before it.
        bridge.dispose();
        System.out.println("frames: " + frames.get());
        if (lastFrame.get() != null) {
            Files.write(Paths.get("target", "frame.jpg"), lastFrame.get());
        }

        String key = System.getProperty("key", "IABTCF_gdprApplies");
        // A value of an optional minus and digits, such as "1" or "-3", is stored as an integer
        // and anything else as a string; digits beyond int range make parseInt throw.
        if (value.matches("-?\\d+")) {
            bridge.writeOnSharedPreferences(key, Integer.parseInt(value));
        } else {
            bridge.writeOnSharedPreferences(key, value);
        }
        // type picks the reader: "number" for integers and "word" for strings, as WebBridgeTest
        // uses them.
        bridge.readFromSharedPreferences(key, System.getProperty("type", "number"));
        // Boolean.getBoolean is true only when the property clear equals "true", ignoring case;
        // otherwise the written value is left in place.
        if (Boolean.getBoolean("clear")) {
            bridge.clearSharedPreferences();
        }

        System.out.println("language: " + GetInfoManager.GetLanguage());
        System.out.println("advertising id: " + GetInfoManager.GetAdvertisingId(UnityPlayer.currentActivity));
        System.out.println("limit ad tracking: " + GetInfoManager.GetLimitAdvertising(UnityPlayer.currentActivity));
    }

    // Android's UI thread is Robolectric's main looper, which runs what is posted to it, frames
    // among them, only when idled.
    private static void runUiThreadFor(int millis) throws InterruptedException {
        // Each pass sleeps 10 ms and then runs what has been posted; 500 ms gives 50 passes, and
        // anything under 10 gives none.
        for (int i = 0; i < millis / 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
