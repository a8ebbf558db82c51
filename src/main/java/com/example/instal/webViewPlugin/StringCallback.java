/*
 * Callback through which the bridge hands Unity one named string.
 */
package com.example.instal.webViewPlugin;

/**
 * Called with a Unity method name and its value: log lines, page progress and script results.
 */
public interface StringCallback {
    void call(String methodName, String value);
}
