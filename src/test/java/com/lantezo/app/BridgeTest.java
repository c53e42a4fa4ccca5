/*
 * Base for the Robolectric tests, giving each test a running MainActivity, a throwaway local HTTP
 * server and a way to call plugins through the bridge's JavaScript interface. call posts a message
 * in the form the web layer sends. await then pumps the main looper until the web view's last
 * evaluated script carries the matching callback id, and the JSON result is parsed from that
 * script. assertViewerStarted reads the next started activity and reads its shared file back
 * through the content resolver.
 */
package com.lantezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as the launcher does and calls its plugins as the web layer does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.ShadowServiceWorkerController.class)
public abstract class BridgeTest {
    /**
     * Incremented per call so each reply can be matched to its own request; JUnit makes a new
     * instance per test, so it restarts at zero.
     */
    private int callbackId;
    /**
     * Kept so that a later serve call stops the earlier server first.
     */
    private HttpServer server;
    MainActivity activity;
    WebView webView;

    @Before
    public void launch() {
        // The host has no web view package; the bridge asks for one with a current version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Serves the handler on this machine in place of the test's earlier server. */
    String serve(HttpHandler handler) throws Exception {
        if (server != null) server.stop(0);
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
                        .put("methodName", method).put("options", options).toString());
        return await(() -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // The JSON result is cut from the first '{' to the last '}' of the script, dropping
            // whatever wraps it.
            return js == null || !js.contains("\"callbackId\":\"" + id + "\"") ? null
                    : new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
        });
    }

    /** Runs the main looper until the check answers neither null nor false. */
    static <T> T await(Callable<T> check) throws Exception {
        // 500 tries 20 ms apart give about ten seconds, plus the time spent idling.
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T answer = check.call();
            // A Boolean check counts only when true, so await can also wait on a predicate such as
            // isStoppedBySelf.
            if (answer != null && !Boolean.FALSE.equals(answer)) return answer;
        }
        throw new AssertionError("no answer in time");
    }

    void assertViewerStarted(String mimeType, byte[] bytes) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(mimeType, intent.getType());
        assertEquals("com.lantezo.app.fileprovider", intent.getData().getAuthority());
        // assertEquals on the flags means no other flag may be set on the intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        assertArrayEquals(bytes,
                activity.getContentResolver().openInputStream(intent.getData()).readAllBytes());
    }

    /** The host has no web view provider, whose service worker controller the bridge sets up. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The returned controller gives null settings and drops any client.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
