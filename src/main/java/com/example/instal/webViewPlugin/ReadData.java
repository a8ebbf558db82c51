/*
 * Mutable holder for one frame's bytes; the renderer reuses a single instance and replaces Buffer
 * on each frame.
 */
package com.example.instal.webViewPlugin;

public class ReadData {
    public byte[] Buffer;
    public ReadData(byte[] buffer){
        Buffer = buffer;
    }
}
