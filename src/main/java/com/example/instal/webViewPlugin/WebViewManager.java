/*
 * Renders an offscreen WebView into images for Unity. The constructor lays the view out at a fixed
 * size and sets up a bitmap of that size. It also hooks page progress and load events to the
 * string callback. It builds a timer task that, once started, draws the view on the UI thread
 * every 50 ms, compresses it to JPEG and passes the bytes to the frame callback. Loading a URL or
 * HTML starts the timer, and stopping it shuts the scheduler down; starting again creates a fresh
 * scheduler, because a shut-down one cannot be reused.
 */
package com.example.instal.webViewPlugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WebViewManager {


    Bitmap bitmap;
    Canvas canvas;
    ByteArrayOutputStream stream;
    Runnable runnable;
    int width, height;
    /**
     * startExecutor replaces this initial scheduler before anything is scheduled on it.
     */
    public ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * One ReadData is shared by all frames and its Buffer is replaced each time, so a receiver
     * that keeps the object sees later frames.
     */
    private final ReadData readData;
    private WebView webview;
    /**
     * Guards start and stop, so repeated calls neither add a second timer nor shut down twice.
     */
    private boolean executorIsRunning = false;
    private WebBridge webBridge;


    public WebViewManager(Activity activity, WebBridge _webBridge, int _width, int _height) {
        webBridge = _webBridge;
        readData = new ReadData(new byte[0]);
        webview = new WebView(activity);
        width = _width;
        height = _height;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        webview.setLayoutParams(params);

        // The view is never attached to a window, so measure and layout are forced by hand; layout
        // gives it the requested width and height, which the bitmap below reads back.
        webview.measure(0, 0);
        webview.layout(0, 0, width, height);

        WebSettings webSettings = webview.getSettings();

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }
        webview.setHorizontalScrollBarEnabled(false);
        webSettings.setSupportZoom(false);
        webview.setInitialScale(100);
        // ARGB_8888 uses 4 bytes per pixel, so 300x250 takes 300,000 bytes; a zero width or height
        // makes createBitmap throw, and init's catch reports it.
        bitmap = Bitmap.createBitmap(webview.getWidth(), webview.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        stream = new ByteArrayOutputStream();

        // Single-element arrays let the anonymous callbacks change flags captured from this
        // constructor.
        final boolean[] wasLoading = {false};
        final boolean[] wasCompleted = {false};

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int numericalProgress) {
                super.onProgressChanged(view, numericalProgress);

                // Each progress step asks the page for its readyState; the answer arrives
                // JSON-encoded, which is why the comparisons include the quotes.
                webview.evaluateJavascript("document.readyState", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String text) {
                        if (text.equals("\"loading\"")) {
                            wasLoading[0] = true;
                            webBridge.stringCallback.call("LogJava", "loading");
                        } else if (text.equals("\"interactive\"")) {
                            wasLoading[0] = true;
                            webBridge.stringCallback.call("OnProgressInteractive", "");
                        } else if (text.equals("\"complete\"") && !wasCompleted[0]) {
                            wasCompleted[0] = true;
                            webBridge.stringCallback.call("OnProgressComplete", "");
                        } else if (text.equals("\"complete\"") && (wasLoading[0] || wasCompleted[0])) {
                            webBridge.stringCallback.call("OnProgressComplete", "");
                        }
                    }
                });
                // The raw percentage, 0 to 100, is logged before the readyState answer arrives,
                // because evaluateJavascript returns at once.
                webBridge.stringCallback.call("LogJava", String.valueOf(numericalProgress));
            }
        });
        webview.setWebViewClient(new WebViewClient() {

            private boolean isRedirected;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isRedirected = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                webBridge.stringCallback.call("LogJava", "error received: " + error.getDescription().toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Every navigation is loaded in this same view and reported as handled, so
                    // links never leave for another app; if loadUrl throws, returning false lets
                    // the WebView handle the navigation itself.
                    view.loadUrl(url);
                    isRedirected = true;
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageFinishedLoading();
            }
        });


        runnable = new Runnable() {
            @Override
            public void run() {
                // The WebView belongs to the UI thread, where loads and scripts also run, so each
                // frame is drawn there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        renderBitmap();
                    }
                });
            }
        };

    }

    public void startExecutor() {
        if (!executorIsRunning) {
            executorIsRunning = true;
            try {
                executor = Executors.newScheduledThreadPool(1);
                // Starts with no delay and repeats every 50 ms, about 20 frames per second. Frames
                // render on the UI thread, so never concurrently.
                executor.scheduleAtFixedRate(runnable, 0, 50, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            }
        }
    }

    public void stopExecutor() {
        if (executorIsRunning) {
            executorIsRunning = false;
            try {
                // shutdownNow cancels the repeating task, but a frame already posted to the UI
                // thread may still draw.
                executor.shutdownNow();
            } catch (Exception e) {
            }
        }
    }



    public void renderBitmap() {
        try {
            // Paints the view onto the canvas that wraps the bitmap, replacing the previous
            // frame's pixels.
            webview.draw(canvas);
            // Quality 70 JPEG; toByteArray copies the stream's contents, so the buffer handed out
            // is not changed by the reset below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            readData.Buffer = stream.toByteArray();
            webBridge.UnityBitmapCallback.onFrameUpdate(readData);

            // Clearing the stream keeps the next frame from being appended to this one.
            stream.reset();
        } catch (Exception e) {
            // A failed frame is only logged, and since the exception never leaves the task, the
            // timer keeps running.
            webBridge.stringCallback.call("LogJava", "Exception in renderBitmap: " + e.getMessage());
        }

    }

    public void loadWeb(String _url) {
        // Rendering starts before the load so that loading progress shows in the frames; the call
        // does nothing if the timer is already running.
        startExecutor();
        webview.loadUrl(_url);
    }

    public void loadHtml(String _html) {
        startExecutor();
        webBridge.stringCallback.call("LogJava", "bitmap resolution: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        webBridge.stringCallback.call("LogJava", "canvas resolution: " + canvas.getWidth() + "x" + canvas.getHeight());
        // The fragment is wrapped in a full document; with a null base passed to
        // loadDataWithBaseURL, the base element in the head is what relative URLs resolve against.
        String htmlData = "<!DOCTYPE html>\n" +
                "               <html lang=\"en\">\n" +
                "               <head>\n" +
                "               <base href = \"https://webview.com\">\n" +
                "               <meta charset=\"UTF-8\">\n" +
                "               <title>Title</title>\n" +
                "               </head>\n" +
                "               <body>\n" + _html +
                "               </body>\n" +
                "               </html>";
        webBridge.stringCallback.call("LogJava", htmlData);
        webview.loadDataWithBaseURL(null, htmlData, "text/html; charset=utf-8", "utf-8", null);


    }

    public void loadJavascript(String javascript, final String methodName) {
        // With a method name, the script's result is sent JSON-encoded to that Unity method, so a
        // string arrives wrapped in quotes and an undefined result arrives as null.
        if (!methodName.equals("")) {
            webview.evaluateJavascript(javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    webBridge.stringCallback.call(methodName, s);
                }
            });
        } else {
            webview.evaluateJavascript(javascript, null);
        }

    }

    public void pageFinishedLoading() {
        // Runs for every page the WebView finishes, including each navigation that
        // shouldOverrideUrlLoading reloads in this view.
        webBridge.stringCallback.call("LogJava", "The page finished loading");
    }
}
