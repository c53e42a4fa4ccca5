/*
 * Runs a foreground location service. Its start intent supplies an endpoint, a bearer token and an
 * interval; the service subscribes to fused location updates at that interval and posts each fix
 * as JSON on one background thread. onStartCommand puts the service in the foreground before it
 * reads any extras, and registerLocationUpdates sets up a callback that feeds sendLocation, which
 * queues postLocation. Public static volatile fields hold the running flag, the last fix time, the
 * last send time, the last HTTP code and the last error. A 401 or 403 reply, or a reply with
 * tracking set to false, stops the service; onDestroy unregisters the updates and stops the
 * executor.
 */
package com.lantezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LiveLocationService extends Service {
    private static final String CHANNEL_ID = "live_location";
    private static final int NOTIFICATION_ID = 120;

    /**
     * Set true only after startForeground succeeds and false in onDestroy; sendLocation and each
     * queued task check it, so fixes that arrive after destruction are dropped.
     */
    public static volatile boolean running = false;
    /**
     * Holds the fix's own wall-clock time from Location.getTime; lastSentAt holds device time at
     * the last 2xx reply; zero means not yet set.
     */
    public static volatile long lastFixAt = 0;
    public static volatile long lastSentAt = 0;
    public static volatile int lastHttp = 0;
    public static volatile String lastError = "";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs the posts one at a time, in the order the fixes arrived, and keeps
     * network work off the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * Interval of the current subscription, compared on each start so that a repeat start with the
     * same interval keeps the existing subscription.
     */
    private long registeredIntervalMs;
    private String url;
    private String token;
    private String title = "Lantezo";
    private String text = "Mesai boyunca konumunuz paylaşılıyor";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes foreground before any extra is checked, so every start posts the
        // notification first, including a start that then stops at once.
        try {
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            running = true;
        } catch (Exception e) {
            lastError = "Konum bildirimi başlatılamadı: " + e.getMessage();
            stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent stops the service, and START_NOT_STICKY keeps the system from restarting
        // it with a null intent after a kill.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        url = intent.getStringExtra("url");
        token = intent.getStringExtra("token");

        if (url == null || url.isEmpty() || token == null || token.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A missing title or text falls back to the defaults, and the notification is reposted
        // under the same id so the foreground notification shows the new wording.
        title = intent.getStringExtra("title");
        text = intent.getStringExtra("text");
        if (title == null) title = "Lantezo";
        if (text == null) text = "Mesai boyunca konumunuz paylaşılıyor";
        getSystemService(NotificationManager.class).notify(
                NOTIFICATION_ID,
                buildNotification()
        );

        // The interval in seconds is clamped to 30..900, with 120 as the default, then converted
        // to ms; for example intervalSec 10 gives 30000 and 3600 gives 900000.
        long intervalMs = Math.max(30, Math.min(900,
                intent.getIntExtra("intervalSec", 120))) * 1000L;
        // A new url or token needs no re-registration, because sendLocation reads the fields again
        // at each fix.
        if (locationCallback == null || registeredIntervalMs != intervalMs) {
            registerLocationUpdates(intervalMs);
        }
        return START_NOT_STICKY;
    }

    /**
     * Creates the low-importance channel on Android O and later, then builds an ongoing
     * notification that alerts only once; tapping it opens the app's launch activity when the
     * package has one.
     */
    private Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID,
                    "Konum paylaşımı",
                    NotificationManager.IMPORTANCE_LOW
            ));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_location)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setForegroundServiceBehavior(
                        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
                );
        
        Intent launchIntent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(
                    this,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            ));
        }
        return builder.build();
    }

    private void registerLocationUpdates(long intervalMs) {
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
        }
        // The old callback is removed before it is replaced, so two subscriptions never post side
        // by side.
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                Location location = result.getLastLocation();
                if (location != null) sendLocation(location);
            }
        };

        // The fastest update is half the interval but at least 15 s; for example 120000 ms gives
        // 60000 and 30000 ms gives 15000.
        LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                intervalMs
        )
                .setMinUpdateIntervalMillis(Math.max(15000L, intervalMs / 2))
                .setWaitForAccurateLocation(false)
                .build();
        try {
            locationClient.requestLocationUpdates(
                    request,
                    locationCallback,
                    Looper.getMainLooper()
            ).addOnFailureListener(error -> {
                lastError = "Konum alınamadı: " + error.getMessage();
                stopSelf();
            });
            // Recorded only when the request call returns without throwing.
            registeredIntervalMs = intervalMs;
        } catch (SecurityException error) {
            lastError = "Konum izni yok: " + error.getMessage();
            stopSelf();
            return;
        }

        // Sends the last known fix at once if its age is between zero and 300 s. The age is
        // measured on the elapsed-realtime clock, so changes to the wall clock don't affect it.
        try {
            locationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location == null) return;
                        long ageNanos = SystemClock.elapsedRealtimeNanos()
                                - location.getElapsedRealtimeNanos();
                        if (ageNanos >= 0 && ageNanos < 300_000_000_000L) {
                            sendLocation(location);
                        }
                    })
                    .addOnFailureListener(error -> {
                        // Son konum bulunamayabilir; ilk güncelleme gelince devam edilir.
                    });
        } catch (SecurityException error) {
            lastError = "Konum izni yok: " + error.getMessage();
        }
    }

    /**
     * url and token are copied into locals, so a later start that changes them doesn't alter a
     * post already queued; the isShutdown check avoids queuing work after onDestroy.
     */
    private void sendLocation(Location location) {
        if (!running || executor.isShutdown()) return;
        lastFixAt = location.getTime();
        String endpoint = url;
        String jwt = token;
        executor.execute(() -> {
            try {
                // shutdownNow interrupts the task that is running, and this check skips the post
                // if that has already happened.
                if (running && !Thread.currentThread().isInterrupted()) {
                    postLocation(location, endpoint, jwt);
                }
            } catch (Exception error) {
                lastError = "Konum gönderilemedi: " + error.getMessage();
            }
        });
    }

    /**
     * Sends lat, lng, accuracy (only when the fix has one) and at, the fix time in ms.
     */
    private void postLocation(Location location, String endpoint, String jwt) throws Exception {
        HttpURLConnection connection = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("lat", location.getLatitude());
            payload.put("lng", location.getLongitude());
            if (location.hasAccuracy()) {
                payload.put("accuracy", location.getAccuracy());
            }
            payload.put("at", location.getTime());
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Redirects are not followed, so a 3xx reply is recorded as an error, for example
            // "HTTP 302".
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Bearer " + jwt);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Lantezo-LiveLocation");
            connection.setDoOutput(true);

            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int code = connection.getResponseCode();
            lastHttp = code;
            if (code >= 200 && code < 300) {
                lastSentAt = System.currentTimeMillis();
                lastError = "";
            } else {
                lastError = "HTTP " + code;
            }

            // stopSelf is posted to the main thread, where the service's lifecycle calls run,
            // instead of being called from the worker.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED
                    || code == HttpURLConnection.HTTP_FORBIDDEN) {
                mainHandler.post(this::stopSelf);
            }
            // Reads the error stream for codes of 400 and above; readResponse turns a null stream
            // into "".
            String response = readResponse(code >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream());
            // An unparsable body is ignored; only a boolean false under tracking stops the
            // service, while a missing key or the string "false" does not.
            try {
                if (Boolean.FALSE.equals(new JSONObject(response).opt("tracking"))) {
                    mainHandler.post(this::stopSelf);
                }
            } catch (Exception ignored) {}
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * readLine drops line breaks, so a multi-line body comes back joined without separators.
     */
    private String readResponse(InputStream input) throws Exception {
        if (input == null) return "";
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
            return out.toString();
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // The flag is cleared first so queued tasks skip posting; shutdownNow then discards
        // pending tasks and interrupts the running one.
        running = false;
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        executor.shutdownNow();
        super.onDestroy();
    }
}
