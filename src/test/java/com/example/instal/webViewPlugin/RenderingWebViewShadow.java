// A plain stand-in for the device's WebView renderer, which is not rebuilt here. It extends
// Robolectric's ShadowWebView so that the view takes the frame it is laid out at, every load runs
// Robolectric's successful page-load client callbacks, and evaluateJavascript answers as a device's
// WebView does: the script's JSON-encoded value from the Rhino engine, or "null" where it throws.
// Nothing draws web pages, so frames stay blank. Registered in robolectric.properties.
package com.example.instal.webViewPlugin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class RenderingWebViewShadow extends ShadowWebView {

    /**
     * Set in the constructor so the flag is on for every WebView before the plug-in's first load.
     */
    public RenderingWebViewShadow() {
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // The @Direct reflector calls View's own setFrame past any shadow, so the frame is stored
        // and getWidth and getHeight report the laid-out size, for example 300 and 250.
        return reflector(ViewFrame.class, realView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calling super first keeps ShadowWebView's record of the last script and callback, which
        // WebBridgeTest reads back.
        super.evaluateJavascript(script, callback);
        // With no callback no one waits for a result, so the script is never run in Rhino.
        if (callback == null) {
            return;
        }
        // Context.enter binds a Rhino context to this thread; the Context.exit in finally must
        // pair with it on every path, thrown or not.
        Context rhino = Context.enter();
        String json;
        try {
            Scriptable scope = rhino.initStandardObjects();
            // Rhino's stringify gives undefined rather than a String for values JSON cannot hold,
            // such as undefined or a function, and those become "null"; "[1, 2].length" gives "3".
            Object value = NativeJSON.stringify(rhino, scope, rhino.evaluateString(scope, script, "script", 1, null), null, null);
            json = value instanceof String ? (String) value : "null";
        } catch (RhinoException e) {
            // A name the bare Rhino scope lacks, such as document, throws an EcmaError, a
            // RhinoException, so the answer is "null".
            json = "null";
        } finally {
            Context.exit();
        }
        // The callback runs before evaluateJavascript returns, on the calling thread, whereas a
        // device's WebView delivers it later; tests rely on the result being there at once.
        callback.onReceiveValue(json);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
