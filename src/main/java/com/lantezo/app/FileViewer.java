/*
 * Writes base64 file data from the web layer into the app's cache under the caller's file name and
 * asks another app to open it. The static view method is also used by ApkUpdater. It shares the
 * file through the app's FileProvider, whose authority is the package name plus ".fileprovider",
 * and grants the viewer read access to that content URI.
 */
package com.lantezo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "FileViewer")
public class FileViewer extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String data = call.getString("data");
        if (data == null) {
            call.reject("Dosya verisi yok");
            return;
        }
        try {
            File file = new File(getContext().getCacheDir(), call.getString("fileName"));
            try (OutputStream output = new FileOutputStream(file)) {
                output.write(Base64.decode(data, Base64.DEFAULT));
            }
            view(getActivity(), file, call.getString("mimeType"));
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("Dosyayı açacak uygulama yok");
        } catch (Exception error) {
            call.reject("Dosya açılamadı: " + error.getMessage());
        }
    }

    static void view(Activity activity, File file, String mimeType) {
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", file);
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
