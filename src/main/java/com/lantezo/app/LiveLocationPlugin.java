/*
 * Lets the web layer start, stop and query a foreground LiveLocationService that shares the
 * device's location. start passes the endpoint, token and notification text to the service as
 * intent extras, and stop asks the system to end the service. status returns the service's static
 * fields as they stand. The plugin declares coarse and fine location under the alias "location"
 * but requests neither permission itself.
 */
package com.lantezo.app;

import android.Manifest;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(name = "LiveLocation", permissions = @Permission(alias = "location", strings = {
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}))
public class LiveLocationPlugin extends Plugin {
    @PluginMethod
    public void start(PluginCall call) {
        Intent intent = new Intent(getContext(), LiveLocationService.class)
                .putExtra("url", call.getString("url"))
                .putExtra("token", call.getString("token"))
                .putExtra("title", call.getString("title"))
                .putExtra("text", call.getString("text"));
        // Only when given, so that the service's default interval stands.
        Integer intervalSec = call.getInt("intervalSec");
        if (intervalSec != null) intent.putExtra("intervalSec", intervalSec.intValue());
        // From API 26 on, a service started this way must call startForeground within a few
        // seconds, or the system stops it.
        ContextCompat.startForegroundService(getContext(), intent);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), LiveLocationService.class));
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(new JSObject()
                .put("running", LiveLocationService.running)
                .put("lastFixAt", LiveLocationService.lastFixAt)
                .put("lastSentAt", LiveLocationService.lastSentAt)
                .put("lastHttp", LiveLocationService.lastHttp)
                .put("lastError", LiveLocationService.lastError));
    }
}
