/*
 * Receives each rendered web view frame as a ReadData holding its JPEG bytes.
 */
package com.example.instal.webViewPlugin;

public interface PluginCallback {
    void onFrameUpdate(ReadData readData);
}
