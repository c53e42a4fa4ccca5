/*
 * Checks that ApkUpdater opens a file served on the local machine with the APK MIME type, and that
 * a missing path rejects the call with "HTTP 404".
 */
package com.lantezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ApkUpdaterTest extends BridgeTest {
    @Test
    public void installDownloadsTheApkAndStartsTheInstaller() throws Exception {
        byte[] apk = {'P', 'K', 3, 4, 42};
        String url = serve(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
            if (found) exchange.getResponseBody().write(apk);
            exchange.close();
        });
        JSONObject answer = call("ApkUpdater", "install", new JSONObject().put("url", url + "app.apk"));
        assertTrue(answer.getBoolean("success"));
        assertViewerStarted("application/vnd.android.package-archive", apk);

        answer = call("ApkUpdater", "install", new JSONObject().put("url", url + "yok.apk"));
        assertEquals("HTTP 404", answer.getJSONObject("error").getString("message"));
    }
}
