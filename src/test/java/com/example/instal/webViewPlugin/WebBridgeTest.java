/*
 * Drives WebBridge under Robolectric with RenderingWebViewShadow in place of the device's WebView.
 * setUp gives UnityPlayer a fresh activity, clears TcfManager's static preferences, wires both
 * Unity callbacks into concurrent collections and lays out a 300x250 view; tearDown disposes it.
 * String callbacks land in messages as "method: value", frames arrive as JPEG byte arrays in a
 * queue, and log lines are read back from ShadowLog. Frames are posted to the main looper, so the
 * helpers poll by sleeping and idling it. The private webview field is reached by reflection so
 * client callbacks can be fired directly.
 */
package com.example.instal.webViewPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    /**
     * Concurrent collections let the callbacks add from whatever thread the bridge uses while the
     * test thread reads them.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * After several frames its size shows how many distinct ReadData objects the bridge handed
     * over.
     */
    private final Set<ReadData> readDatas = ConcurrentHashMap.newKeySet();
    /**
     * volatile because it is written inside the frame callback and read by the test thread.
     */
    private volatile Thread frameThread;
    private WebBridge bridge;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The field is static, so without this reset a later test would keep the previous test's
        // preferences object instead of the new activity's.
        TcfManager.sharedPreferences = null;
        bridge = new WebBridge();
        bridge.SetUnityStringCallback((methodName, value) -> messages.add(methodName + ": " + value));
        bridge.SetUnityBitmapCallback(readData -> {
            frameThread = Thread.currentThread();
            readDatas.add(readData);
            frames.add(readData.Buffer);
        });
        bridge.init(300, 250);
    }

    @After
    public void tearDown() {
        bridge.dispose();
    }

    private WebView webView() {
        // webview is private in the manager, so it is read by name; renaming that field breaks
        // every test that uses this.
        return ReflectionHelpers.getField(bridge.webViewManager, "webview");
    }

    private ShadowWebView shadowWebView() {
        return shadowOf(webView());
    }

    // Frames are drawn on the main looper, which runs what is posted to it only when idled here.
    private byte[] nextFrame() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, then poll returns null when no frame
        // came.
        for (int i = 0; i < 500 && frames.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return frames.poll();
    }

    private boolean framesArrive() throws InterruptedException {
        // Frames queued earlier are dropped, so only a frame drawn after this call counts.
        frames.clear();
        return nextFrame() != null;
    }

    private boolean framesStopped() throws InterruptedException {
        // The first idle drains frames scheduled before the stop took effect; only frames from the
        // later 200 ms count against stopping.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        frames.clear();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return frames.isEmpty();
    }

    private String unityLog() {
        // Takes the first Unity-tagged log of the test, so an earlier Unity log would make this
        // read the wrong line.
        return ShadowLog.getLogsForTag("Unity").get(0).msg;
    }

    @Test
    public void initLaysOutWebViewOrLogsFailureToUnity() {
        assertEquals(300, webView().getWidth());
        assertEquals(250, webView().getHeight());

        WebBridge failed = new WebBridge();
        // A zero width makes init fail; webViewManager stays null and the exception text goes to
        // Unity as WebViewPlugin.LogJava.
        failed.init(0, 250);
        assertNull(failed.webViewManager);
        assertTrue(unityLog().startsWith("WebViewPlugin.LogJava: Java: "));
    }

    @Test
    public void framesAreJpegsOfTheViewSizeInOneReadDataOnTheUiThread() throws Exception {
        bridge.loadHtml("<p>frame</p>");
        byte[] first = nextFrame();
        byte[] second = nextFrame();
        // Two frames of an unchanged page are byte-identical, and one ReadData carries both.
        assertArrayEquals(first, second);
        assertEquals(1, readDatas.size());
        // 0xFFD8 is the JPEG start-of-image marker, read big-endian from the first two bytes; &
        // 0xFF undoes Java's signed bytes.
        assertEquals(0xFFD8, ((second[0] & 0xFF) << 8) | (second[1] & 0xFF));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(second));
        assertEquals(300, image.getWidth());
        assertEquals(250, image.getHeight());
        // Frames must reach Unity on the main looper's thread, where the view is drawn.
        assertEquals(Looper.getMainLooper().getThread(), frameThread);
    }

    @Test
    public void frameFailureIsLogged() {
        bridge.SetUnityBitmapCallback(readData -> {
            throw new IllegalStateException("no texture");
        });
        // Called directly, so the thrown exception surfaces at once and the bridge turns its
        // message into a LogJava line.
        bridge.webViewManager.renderBitmap();
        assertEquals("LogJava: Exception in renderBitmap: no texture", messages.get(0));
    }

    @Test
    public void loadUrlLoadsReportsProgressAndErrors() throws Exception {
        bridge.loadUrl("https://example.com/");
        assertEquals("https://example.com/", shadowWebView().getLastLoadedUrl());
        assertTrue(framesArrive());
        // The extra idle runs the progress and page-finished messages posted after the first
        // frame.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.contains("LogJava: 100"));
        assertTrue(messages.contains("LogJava: The page finished loading"));

        // The shadow never fails a load, so the client's error hook is fired by hand; -2 is
        // WebViewClient.ERROR_HOST_LOOKUP, and the deep proxy gives a request whose methods return
        // defaults.
        shadowWebView().getWebViewClient().onReceivedError(webView(),
                ReflectionHelpers.createDeepProxy(WebResourceRequest.class), new WebResourceError() {
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }

            public int getErrorCode() {
                return -2;
            }
        });
        assertTrue(messages.contains("LogJava: error received: net::ERR_NAME_NOT_RESOLVED"));
    }

    @Test
    public void loadHtmlWrapsTheFragmentAndLogsSizes() throws Exception {
        bridge.loadHtml("<p>hello</p>");
        String document = shadowWebView().getLastLoadDataWithBaseURL().data;
        assertTrue(document.startsWith("<!DOCTYPE html>"));
        assertTrue(document.contains("<base href = \"https://webview.com\">"));
        assertTrue(document.contains("<body>\n<p>hello</p>"));
        // The first three messages come in a fixed order: bitmap size, canvas size, then the whole
        // wrapped document.
        assertEquals("LogJava: bitmap resolution: 300x250", messages.get(0));
        assertEquals("LogJava: canvas resolution: 300x250", messages.get(1));
        assertEquals("LogJava: " + document, messages.get(2));
        assertTrue(framesArrive());
    }

    @Test
    public void progressReportsTheDocumentReadyState() {
        shadowWebView().getWebChromeClient().onProgressChanged(webView(), 30);
        assertEquals("LogJava: 30", messages.get(messages.size() - 1));
        messages.clear();
        // The last evaluated callback reads the ready state; JSON "complete" sends
        // OnProgressComplete with an empty value, "null" sends nothing, "loading" is logged
        // unquoted, and "interactive" sends OnProgressInteractive.
        ValueCallback<String> renderer = shadowWebView().getLastEvaluatedJavascriptCallback();
        renderer.onReceiveValue("\"complete\"");
        assertEquals(List.of("OnProgressComplete: "), messages);
        renderer.onReceiveValue("null");
        renderer.onReceiveValue("\"loading\"");
        renderer.onReceiveValue("\"interactive\"");
        renderer.onReceiveValue("\"complete\"");
        assertEquals(List.of("OnProgressComplete: ", "LogJava: loading", "OnProgressInteractive: ",
                "OnProgressComplete: "), messages);
    }

    @Test
    public void stopAndStartRendering() throws Exception {
        bridge.startWebviewRendering();
        assertTrue(framesArrive());
        bridge.stopWebviewRendering();
        assertTrue(framesStopped());
        bridge.startWebviewRendering();
        // A second start while running must keep the same executor rather than add a second source
        // of frames.
        Object executor = bridge.webViewManager.executor;
        bridge.startWebviewRendering();
        assertSame(executor, bridge.webViewManager.executor);
        assertTrue(framesArrive());
    }

    @Test
    public void loadJavascriptSendsTheResultOnlyUnderAMethodName() {
        // With a method name the JSON result goes to Unity under that name: 3 for the length of a
        // three-element array.
        bridge.loadJavascript("[1, 2, 3].length", "OnScriptResult");
        assertEquals(List.of("OnScriptResult: 3"), messages);
        bridge.loadJavascript("({a: 'b'})");
        assertEquals("({a: 'b'})", shadowWebView().getLastEvaluatedJavascript());
        // Without a method name the script is evaluated with a null callback, so no result comes
        // back and messages stays at one.
        assertNull(shadowWebView().getLastEvaluatedJavascriptCallback());
        assertEquals(1, messages.size());
    }

    @Test
    public void disposeStopsFramesAndTellsUnity() throws Exception {
        bridge.loadHtml("<p>bye</p>");
        assertTrue(framesArrive());
        bridge.dispose();
        // dispose drops the manager, and frames stop arriving afterwards.
        assertNull(bridge.webViewManager);
        assertTrue(framesStopped());
        // The dispose notice goes through UnitySendMessage to InstalWebView rather than through
        // the string callback.
        assertEquals("InstalWebView.LogJava: webview successfully disposed", unityLog());
    }

    @Test
    public void consentPreferencesAreWrittenOnceReadByTypeAndCleared() {
        // Keys are written only while absent: each second write is refused and logged, so CPX and
        // 1 stay.
        bridge.writeOnSharedPreferences("IABTCF_TCString", "CPX");
        bridge.writeOnSharedPreferences("IABTCF_TCString", "other");
        bridge.writeOnSharedPreferences("IABTCF_gdprApplies", 1);
        bridge.writeOnSharedPreferences("IABTCF_gdprApplies", 0);
        bridge.readFromSharedPreferences("IABTCF_TCString", "word");
        bridge.readFromSharedPreferences("IABTCF_gdprApplies", "number");
        // Asking for a string key as "boolean" logs nothing under SharedPreferences, as the
        // expected list shows.
        bridge.readFromSharedPreferences("IABTCF_TCString", "boolean");
        bridge.clearSharedPreferences();
        bridge.readFromSharedPreferences("IABTCF_TCString", "word");
        bridge.readFromSharedPreferences("IABTCF_gdprApplies", "number");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        // clear empties the activity's default preferences, which is where both values were
        // stored.
        assertTrue(preferences.getAll().isEmpty());
        List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag("SharedPreferences").forEach(log -> logged.add(log.msg));
        // The double space before the dash is part of the logged format, so the text must match
        // exactly.
        assertEquals(List.of(
                "String saved successfully: key IABTCF_TCString  -  value CPX",
                "Couldn't save string because a value with key IABTCF_TCString already exists",
                "Integer saved successfully: key IABTCF_gdprApplies  -  value 1",
                "Couldn't save integer because a value with key IABTCF_gdprApplies already exists",
                "string retrieved: CPX",
                "Integer retrieved: 1",
                "Cleared successfully",
                "No string found with key: IABTCF_TCString",
                "No integer found with key: IABTCF_gdprApplies"), logged);
    }
}
