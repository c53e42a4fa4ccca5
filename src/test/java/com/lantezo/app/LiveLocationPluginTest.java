/*
 * Drives LiveLocationService end to end. The start helper points the plugin at a local server,
 * builds the service from the intent the plugin started, and simulates one network fix. One test
 * follows a fix to the server and through status until stop. The other checks that the service
 * stops itself on a 401, on a reply with tracking false and on an empty token.
 */
package com.lantezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LiveLocationPluginTest extends BridgeTest {
    /**
     * Written by the server's thread and read by the test thread, hence volatile; it holds the
     * Authorization header followed by the request body.
     */
    private volatile String post;

    /** Starts sharing through the bridge, runs the service as the host would, and feeds a fix. */
    private LiveLocationService start(String token, int replyCode, String reply) throws Exception {
        String url = serve(exchange -> {
            post = exchange.getRequestHeaders().getFirst("Authorization")
                    + new String(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(replyCode, reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        call("LiveLocation", "start", new JSONObject().put("url", url).put("token", token));
        // Robolectric only records startForegroundService, so the service is built from that
        // recorded intent and taken through create and startCommand by hand.
        LiveLocationService service = Robolectric.buildService(LiveLocationService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1)
                .get();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(41.0082);
        fix.setLongitude(28.9784);
        fix.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        return service;
    }

    private JSONObject status() throws Exception {
        return call("LiveLocation", "status", new JSONObject()).getJSONObject("data");
    }

    @Test
    public void sharesEachFixUntilStopped() throws Exception {
        long startedAt = System.currentTimeMillis();
        LiveLocationService service = start("jwt-1", 200, "{}");
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Waiting for lastSentAt to reach the test's start time skips any value an earlier test
        // left in the service's static fields.
        JSONObject status = await(() -> status().getLong("lastSentAt") >= startedAt ? status() : null);
        assertTrue(status.getBoolean("running") && status.getInt("lastHttp") == 200);
        assertTrue(post.startsWith("Bearer jwt-1{"));
        // 12 is the length of "Bearer jwt-1", so the rest is the JSON body.
        JSONObject body = new JSONObject(post.substring(12));
        assertEquals(41.0082, body.getDouble("lat"), 1e-9);
        assertEquals(28.9784, body.getDouble("lng"), 1e-9);
        assertTrue(body.getLong("at") > 0);

        call("LiveLocation", "stop", new JSONObject());
        assertEquals(LiveLocationService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so onDestroy is called by hand before checking that
        // status reports running false.
        service.onDestroy();
        assertFalse(status().getBoolean("running"));
    }

    private void assertStopsItself(String token, int replyCode, String reply) throws Exception {
        LiveLocationService service = start(token, replyCode, reply);
        await(() -> shadowOf(service).isStoppedBySelf());
        service.onDestroy();
    }

    @Test
    public void stopsOnRefusalOnTrackingFalseAndWithoutToken() throws Exception {
        assertStopsItself("eski", 401, "{}");
        assertStopsItself("jwt-2", 200, "{\"tracking\": false}");
        assertStopsItself("", 200, "{}");
    }
}
