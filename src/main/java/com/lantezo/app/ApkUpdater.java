/*
 * Downloads an APK from a URL given by the web layer into the app's cache and hands it to an app
 * that opens APKs through FileViewer.view. A missing URL rejects at once. Otherwise the call is
 * settled from a worker thread: it is resolved after the viewer starts on the UI thread, or
 * rejected with the HTTP status or the exception's message.
 */
package com.lantezo.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdater extends Plugin {
    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("Güncelleme adresi yok");
            return;
        }
        // Android throws NetworkOnMainThreadException for network use on the main thread, so the
        // download runs on its own thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                // A non-2xx status such as 404 rejects with "HTTP 404" before any file is written.
                if (code < 200 || code >= 300) {
                    call.reject("HTTP " + code);
                    return;
                }
                File file = new File(getContext().getCacheDir(), "update.apk");
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                getActivity().runOnUiThread(() -> {
                    FileViewer.view(getActivity(), file, "application/vnd.android.package-archive");
                    call.resolve();
                });
            } catch (Exception error) {
                call.reject(error.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }
}
