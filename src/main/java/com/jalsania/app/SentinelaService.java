/*
 * Runs a foreground service that watches a car trip and raises an alarm when the car's connection
 * drops. The intent action picks the path. A start action posts the running notification, clears
 * any saved trip id and asks the backend to start a trip, keeping the returned id in shared
 * preferences. A disconnect action silences any earlier alarm, wakes the screen, plays the alarm
 * ringtone with a heads-up notification and posts the saved trip id to the backend. The ringtone
 * and wake lock fields are shared by the alarm path and stopAlarmInternal, which the stop actions
 * and onDestroy call; without a prior successful start, the alert carries trip id 0.
 */
package com.jalsania.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The service is started only, never bound; each request arrives as an intent action handled in
 * onStartCommand.
 */
public class SentinelaService extends Service {

    private static final String TAG = "AnjoSentinelaService";
    public static final String ACTION_START_SENTINELA = "com.jalsania.app.START_SENTINELA";
    public static final String ACTION_CAR_DISCONNECTED = "com.jalsania.app.CAR_DISCONNECTED";
    public static final String ACTION_STOP_SENTINELA = "com.jalsania.app.STOP_SENTINELA";
    public static final String ACTION_STOP_ALARM = "com.jalsania.app.STOP_ALARM";

    private static final String CHANNEL_SENTINELA = "anjo_sentinela_channel";
    private static final String CHANNEL_ALARM = "anjo_alarm_channel";

    private static final int NOTIFICATION_ID_RUNNING = 1001;
    private static final int NOTIFICATION_ID_ALARM = 1002;

    /**
     * Volatile, so a read on another thread sees the latest write; triggerArrivalAlarm sets it
     * true and stopAlarmInternal sets it false.
     */
    public static volatile boolean isAlarmRinging = false;

    /**
     * Replaced on every alarm, so the previous ringtone must be stopped first or it keeps playing
     * with no reference left to stop it.
     */
    private Ringtone alarmRingtone = null;
    /**
     * Replaced in wakeUpPhone on every alarm, under the same rule as the ringtone.
     */
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients can reach the service only through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later, notifications need their channel to exist, and onCreate runs
        // before the first onStartCommand posts anything.
        createNotificationChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service; nothing is done and
        // the service stays sticky.
        if (intent == null) {
            return START_STICKY;
        }

        String action = intent.getAction();
        Log.d(TAG, "onStartCommand action: " + action);

        // Only the alarm is silenced here; the running notification and the service stay up.
        if (ACTION_STOP_ALARM.equals(action)) {
            stopAlarmInternal();
            return START_NOT_STICKY;
        }

        // A full stop: silence the alarm, drop the foreground notification, then end the service.
        if (ACTION_STOP_SENTINELA.equals(action)) {
            stopAlarmInternal();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Parameters extraction
        String devName = intent.getStringExtra("device_name");
        // Missing or empty names fall back to fixed labels used in the notifications. Missing ids
        // become 0, and a userId of 0 leaves out the auth headers in both requests.
        if (devName == null || devName.isEmpty()) {
            devName = "Multimídia do Carro";
        }
        int userId = intent.getIntExtra("user_id", 0);
        int childId = intent.getIntExtra("child_id", 0);
        int vehicleId = intent.getIntExtra("vehicle_id", 0);
        String childName = intent.getStringExtra("child_name");
        if (childName == null || childName.isEmpty()) {
            childName = "seu filho";
        }

        // Any other action falls through with no effect and the service stays sticky.
        if (ACTION_START_SENTINELA.equals(action)) {
            handleTripStart(devName, userId, childId, vehicleId, childName);
        } else if (ACTION_CAR_DISCONNECTED.equals(action)) {
            handleCarDisconnected(devName, userId, childId, vehicleId, childName);
        }

        return START_STICKY;
    }

    /**
     * Each step has its own guard, so a failure stopping the ringtone still lets the wake lock be
     * released and the alarm notification be cancelled. Calling it with nothing ringing is
     * harmless: the null and isHeld checks skip the work.
     */
    private void stopAlarmInternal() {
        isAlarmRinging = false;
        try {
            if (alarmRingtone != null && alarmRingtone.isPlaying()) {
                alarmRingtone.stop();
            }
        } catch (Exception ignored) {}

        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {}

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID_ALARM);
        }
    }

    private void handleTripStart(String devName, int userId, int childId, int vehicleId, String childName) {
        // Build running notification
        Notification notification = buildSentinelaRunningNotification(devName, childName);
        // Promotes the service to foreground on the calling thread before the network work starts
        // on a separate thread.
        startForeground(NOTIFICATION_ID_RUNNING, notification);

        // Forget the last trip's id, so this trip's alert never carries it if the start fails or is late
        getSharedPreferences("anjo_sentinela_prefs", Context.MODE_PRIVATE).edit().remove("active_trip_id").apply();

        // Execute synchronous API call in background thread to gather active trip ID
        new Thread(() -> {
            // Runs off the main thread because Android throws on network calls made from the main
            // thread.
            try {
                URL url = new URL("https://backend.example/api/trips.php?action=start");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                if (userId > 0) {
                    conn.setRequestProperty("X-User-Id", String.valueOf(userId));
                    conn.setRequestProperty("Authorization", "Bearer " + userId);
                }
                conn.setConnectTimeout(9000);
                conn.setReadTimeout(9000);
                conn.setDoOutput(true);

                // Ids go in as raw numbers and the device name goes through JSONObject.quote,
                // which escapes quotes and backslashes. For example, childId 5, vehicleId 2 and a
                // device named My "Car" give
                // {"child_id":5,"vehicle_id":2,"destination_id":0,"is_sentinela":1,"device_bt_name":"My
                // \"Car\""}.
                String payload = String.format(
                    "{\"child_id\":%d,\"vehicle_id\":%d,\"destination_id\":0,\"is_sentinela\":1,\"device_bt_name\":%s}",
                    childId, vehicleId, JSONObject.quote(devName)
                );

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                }

                int code = conn.getResponseCode();
                Log.d(TAG, "Sentinela API start response code: " + code);

                // Only 200 or 201 bodies are read; any other code skips parsing and leaves the
                // trip id cleared.
                if (code == 200 || code == 201) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            response.append(line);
                        }
                    }
                    JSONObject resJson = new JSONObject(response.toString());
                    if (resJson.optBoolean("success")) {
                        JSONObject data = resJson.optJSONObject("data");
                        if (data != null) {
                            // Accepts either key, with id preferred: {"data":{"trip_id":42}} gives
                            // optInt("id", 42), which is 42. With neither key the result is 0 and
                            // nothing is stored.
                            int tripId = data.optInt("id", data.optInt("trip_id", 0));
                            if (tripId > 0) {
                                // Save active trip ID in shared prefs
                                SharedPreferences prefs = getSharedPreferences("anjo_sentinela_prefs", Context.MODE_PRIVATE);
                                prefs.edit().putInt("active_trip_id", tripId).apply();
                                Log.d(TAG, "Active trip saved in SharedPreferences: " + tripId);
                            }
                        }
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                // Network and JSON parse errors both land here; the trip id stays cleared, so a
                // later alert sends 0.
                Log.e(TAG, "Erro ao iniciar viagem Sentinela na API: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Order matters: the old alarm is silenced before the wake lock and ringtone fields are
     * overwritten, and the trip id is read only after the alarm is already sounding.
     */
    private void handleCarDisconnected(String devName, int userId, int childId, int vehicleId, String childName) {
        // Silence an alarm still ringing, so its ringtone and wake lock are not lost to the new one
        stopAlarmInternal();

        // Wake up phone
        wakeUpPhone();

        // Play alarm sound & show loud high-priority HUN alarm for the driver
        triggerArrivalAlarm(devName, childName);

        // Read Trip ID saved from SharedPreferences
        SharedPreferences prefs = getSharedPreferences("anjo_sentinela_prefs", Context.MODE_PRIVATE);
        // Read on the calling thread at disconnect time. If the start request has not finished or
        // stored anything yet, this is 0.
        int tripId = prefs.getInt("active_trip_id", 0);

        // Send the alert to the family on a background thread
        new Thread(() -> {
            try {
                URL url = new URL("https://backend.example/api/trips.php?action=trigger_family_sos");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                if (userId > 0) {
                    conn.setRequestProperty("X-User-Id", String.valueOf(userId));
                    conn.setRequestProperty("Authorization", "Bearer " + userId);
                }
                conn.setConnectTimeout(9000);
                conn.setReadTimeout(9000);
                conn.setDoOutput(true);

                // Stage and level are fixed literals; tripId 42 and device Car give
                // {"trip_id":42,"stage":"2min_arrival","level":0,"device_bt_name":"Car"}.
                String payload = String.format(
                    "{\"trip_id\":%d,\"stage\":\"2min_arrival\",\"level\":0,\"device_bt_name\":%s}",
                    tripId, JSONObject.quote(devName)
                );

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                }

                // Only the status code is logged; the body is not read and the request is not
                // retried.
                int code = conn.getResponseCode();
                Log.d(TAG, "Sentinela API arrival response code: " + code);
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Erro ao enviar alerta de desconexão: " + e.getMessage());
            }
        }).start();
    }

    private void wakeUpPhone() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // The flags keep the screen bright, turn it on at acquire time and keep it on
                // briefly after release.
                wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "JalsaNia:EmergencyWakeLock"
                );
                // The timeout lets the lock release itself after 30 seconds even if no stop
                // arrives, which is why stopAlarmInternal checks isHeld before releasing.
                wakeLock.acquire(30000); // Acquire for 30 seconds
            }
        } catch (Exception ignored) {}
    }

    /**
     * A BitmapDrawable is returned directly. Any other drawable is drawn onto a new canvas at its
     * intrinsic size, or at 144 pixels on a side when that size is not positive (-1 means none).
     * The callers treat a null result as no large icon.
     */
    private Bitmap getAppLogoBitmap() {
        try {
            Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_notification_logo);
            if (d instanceof BitmapDrawable) {
                return ((BitmapDrawable) d).getBitmap();
            } else if (d != null) {
                Bitmap bmp = Bitmap.createBitmap(
                    d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 144,
                    d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 144,
                    Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(bmp);
                d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                d.draw(canvas);
                return bmp;
            }
        } catch (Exception ignored) {}
        // Reached when the drawable was null or the conversion threw.
        try {
            return BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_logo);
        } catch (Exception e) {
            return null;
        }
    }

    private void triggerArrivalAlarm(String devName, String childName) {
        // Set before the sound is attempted, so the flag reads true even if playback fails.
        isAlarmRinging = true;
        
        // Play alarm ringtone at max volume
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Raises the alarm stream to its maximum; flag 0 changes the volume without
                // showing volume UI.
                int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                am.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, 0);
            }

            // Falls back to the default notification sound when no default alarm sound is set.
            Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmUri == null) {
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), alarmUri);
            if (alarmRingtone != null) {
                AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                // Alarm usage makes the ringtone play on the alarm stream whose volume was just
                // raised.
                alarmRingtone.setAudioAttributes(aa);
            }
            // The ringtone is built fresh above, so this guard mostly keeps play from being called
            // on a null ringtone.
            if (alarmRingtone != null && !alarmRingtone.isPlaying()) {
                alarmRingtone.play();
            }
        } catch (Exception ignored) {}

        // Loud Heads-Up Notification
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Tapping the alarm opens MainActivity with from_arrival_alarm set to true; CLEAR_TOP
            // brings back an existing instance instead of stacking a new one.
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.putExtra("from_arrival_alarm", true);
            
            PendingIntent pi = PendingIntent.getActivity(
                this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Stop alarm action
            Intent stopAlarmIntent = new Intent(this, SentinelaService.class);
            // The button sends ACTION_STOP_ALARM back into onStartCommand, which silences the
            // alarm but keeps the service running.
            stopAlarmIntent.setAction(ACTION_STOP_ALARM);
            PendingIntent stopPi = PendingIntent.getService(
                this, 1, stopAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Bitmap largeIcon = getAppLogoBitmap();

            // Priority, category and vibration govern heads-up display below Android O; from O on,
            // the alarm channel's high importance controls it. The vibration array alternates wait
            // and vibrate times in milliseconds: no delay, 500 on, 200 off, 500 on, 200 off, 1000
            // on.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ALARM)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setColor(0xFF0284C7)
                .setContentTitle("⚠️ VEÍCULO DESLIGADO: RETIRAR " + childName.toUpperCase())
                .setContentText("A conexão com " + devName + " foi cortada. Confirme a checagem no banco traseiro!")
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText("A ignição de " + devName + " foi desligada. Olhe o banco de trás imediatamente e confirme a retirada de " + childName + "!"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setVibrate(new long[]{ 0, 500, 200, 500, 200, 1000 })
                .setContentIntent(pi)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "🔕 Parar Alarme (Criança Retirada)", stopPi);
            
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }

            // A fixed id means a new alarm replaces the one shown before, and stopAlarmInternal
            // can cancel it by that id.
            nm.notify(NOTIFICATION_ID_ALARM, builder.build());
        }
    }

    /**
     * Builds the ongoing, low-priority notification that handleTripStart hands to startForeground.
     * Tapping it opens MainActivity without the alarm extra.
     */
    private Notification buildSentinelaRunningNotification(String devName, String childName) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(
            this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Bitmap largeIcon = getAppLogoBitmap();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_SENTINELA)
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setColor(0xFF0284C7)
            .setContentTitle("🚗 Sentinela Ativo: " + childName)
            .setContentText("Conectado a " + devName + ". Viagem em monitoramento seguro.")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pi);
        
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        return builder.build();
    }

    private void createNotificationChannels() {
        // Channels exist only from Android O on. Calling this on every onCreate does no harm, but
        // the system keeps a channel's first importance and vibration settings once it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel chSent = new NotificationChannel(
                    CHANNEL_SENTINELA,
                    "Modo Sentinela em Segundo Plano",
                    NotificationManager.IMPORTANCE_LOW
                );
                chSent.setDescription("Exibe o status da viagem protegida em segundo plano");
                nm.createNotificationChannel(chSent);

                NotificationChannel chAlarm = new NotificationChannel(
                    CHANNEL_ALARM,
                    "Alarme Crítico de Desconexão e Chegada",
                    NotificationManager.IMPORTANCE_HIGH
                );
                chAlarm.setDescription("Alertas sonoros imediatos ao desligar o carro");
                chAlarm.enableVibration(true);
                chAlarm.setVibrationPattern(new long[]{ 0, 500, 200, 500, 200, 1000 });
                nm.createNotificationChannel(chAlarm);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes sure the ringtone stops, the wake lock is released and the alarm notification goes
        // away when the system or a stop action ends the service.
        stopAlarmInternal();
    }
}
