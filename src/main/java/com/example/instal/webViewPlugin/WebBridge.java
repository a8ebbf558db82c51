/*
 * Entry object the Unity side calls into. It owns one WebViewManager and holds the frame and
 * string callbacks that the manager reports through. Load, script and rendering calls are
 * forwarded to the manager, so init must run before them. Both callbacks should be set before a
 * page loads, because the manager calls them without null checks. Preference calls go straight to
 * TcfManager after making sure its handle exists.
 */
package com.example.instal.webViewPlugin;

import com.unity3d.player.UnityPlayer;

public class WebBridge {

    WebViewManager webViewManager;
    PluginCallback UnityBitmapCallback;
    StringCallback stringCallback;


    public void init(int width, int height) {
        try {
            // The new manager is built before the old one's timer stops, so a failed construction
            // leaves the previous manager in place and still rendering.
            WebViewManager previous = webViewManager;
            webViewManager = new WebViewManager(UnityPlayer.currentActivity, this, width, height);
            if (previous != null) {
                previous.stopExecutor();
            }
        } catch (Exception e) {
            UnityPlayer.UnitySendMessage("WebViewPlugin", "LogJava", "Java: " + e.getMessage());
        }
    }

    public void dispose() {
        try {
            // With no manager this throws and the empty catch swallows it, so nothing is logged.
            webViewManager.stopExecutor();
            webViewManager = null;
            UnityPlayer.UnitySendMessage("InstalWebView", "LogJava", "webview successfully disposed");
        } catch (Exception e) {
        }
    }

    /**
     * Pauses only the frame timer; the WebView and its page stay as they are.
     */
    public void stopWebviewRendering() {
        webViewManager.stopExecutor();
    }

    public void startWebviewRendering() {
        webViewManager.startExecutor();
    }

    public void SetUnityBitmapCallback(PluginCallback _callback) {
        UnityBitmapCallback = _callback;
    }

    public void SetUnityStringCallback(StringCallback _callback) {
        stringCallback = _callback;
    }

    public void loadUrl(String url) {
        webViewManager.loadWeb(url);
    }

    public void loadHtml(String html) {
        webViewManager.loadHtml(html);
    }


    public void loadJavascript(String javascript) {
        // An empty method name tells the manager to run the script without reporting its result.
        webViewManager.loadJavascript(javascript, "");
    }

    public void loadJavascript(String javascript, String methodName) {
        webViewManager.loadJavascript(javascript, methodName);
    }



    //TCF

    public void writeOnSharedPreferences(String key, String value) {
        TcfManager.initPreferences(UnityPlayer.currentActivity);
        TcfManager.writeOnSharedPreferences(key, value);
    }

    public void writeOnSharedPreferences(String key, int value) {
        TcfManager.initPreferences(UnityPlayer.currentActivity);
        TcfManager.writeOnSharedPreferences(key, value);
    }

    public void readFromSharedPreferences(String key, String type) {
        TcfManager.initPreferences(UnityPlayer.currentActivity);
        // "word" reads a string and "number" reads an int; any other type does nothing, and both
        // reads only log their outcome.
        switch (type) {
            case "word":
                TcfManager.readStringFromSharedPreferences(key);
                break;
            case "number":
                TcfManager.readIntFromSharedPreferences(key);
                break;
            default:
                break;
        }
    }

    public void clearSharedPreferences() {
        TcfManager.initPreferences(UnityPlayer.currentActivity);
        TcfManager.clearSharedPreferences();
    }
}
