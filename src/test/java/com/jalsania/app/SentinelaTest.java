/*
 * Robolectric tests with a TripsApi server started before each test and stopped after. broadcast
 * sends a Bluetooth link intent through the application and returns the service intent the
 * receiver started; run delivers it to one SentinelaService instance per test. Results that arrive
 * asynchronously, the stored trip id, the server's recorded alerts and log lines, are awaited with
 * MainLooper.await, and the captured alarm player shows whether the alarm sounds.
 */
package com.jalsania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;

import backend.TripsApi;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** The car jobs, from the Bluetooth broadcast through the receiver to SentinelaService and the trips API. */
@RunWith(RobolectricTestRunner.class)
public class SentinelaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests expect the app to read the stored ids here and to write active_trip_id here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("anjo_sentinela_prefs", Context.MODE_PRIVATE);
    private TripsApi api;
    private ServiceController<SentinelaService> service;
    private MediaPlayer alarmPlayer;

    @Before
    public void setUp() throws Exception {
        // tearDown stops each server so the next test can bind port 443 again.
        api = new TripsApi(443, "target/backend.p12", "changeit");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Describes the default alarm ringtone to the shadow player: sixty seconds long, ready
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarmPlayer = player);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private void storeIds() {
        // commit writes synchronously, so the ids are stored before a broadcast needs them.
        prefs.edit().putInt("user_id", 7).putInt("child_id", 3).putInt("vehicle_id", 5).putString("child_name", "Ana").commit();
    }

    /** Sends the link broadcast and returns the service intent that the receiver started. */
    private Intent broadcast(String action, String deviceName) {
        Intent intent = new Intent(action);
        // Without a name no EXTRA_DEVICE is attached, the case that must yield the default names.
        if (deviceName != null) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
            shadowOf(device).setName(deviceName);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the service, one instance for the test as in the system, with the intent it was started with. */
    private SentinelaService run(Intent started) {
        // Created once per test so later intents reach the same instance, with flags 0 and start
        // id 1.
        if (service == null) service = Robolectric.buildService(SentinelaService.class, started).create();
        return service.withIntent(started).startCommand(0, 1).get();
    }

    private int connect() throws InterruptedException {
        SentinelaService sentinela = run(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Carro do Pai"));
        assertEquals("🚗 Sentinela Ativo: Ana",
            shadowOf(sentinela).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The trip id is stored only after the server answers, so 0 means not yet and the loop
        // waits for a positive id.
        return MainLooper.await(() -> {
            int tripId = prefs.getInt("active_trip_id", 0);
            return tripId > 0 ? tripId : null;
        });
    }

    private Notification alarmNotification() {
        // 1002 is the id the alarm notification is expected under; null once cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002);
    }

    @Test
    public void carConnectStartsTheTrip() throws Exception {
        storeIds();
        int tripId = connect();
        assertTrue(BluetoothConnectionReceiver.isCarConnected);
        // The first request received must be the trip start, the user id arriving as a header
        // string.
        TripsApi.Request start = api.received.get(0);
        assertEquals("start", start.action);
        assertEquals("7", start.userId);
        assertEquals(3, start.body.getInt("child_id"));
        assertEquals(5, start.body.getInt("vehicle_id"));
        assertEquals("Carro do Pai", start.body.getString("device_bt_name"));
        assertTrue(api.trips.containsKey(tripId));
    }

    @Test
    public void carDisconnectRingsTheAlarmAndAlertsTheFamily() throws Exception {
        storeIds();
        int tripId = connect();
        run(broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Carro do Pai"));

        assertFalse(BluetoothConnectionReceiver.isCarConnected);
        Notification alarm = alarmNotification();
        // The alarm's first action must be a PendingIntent that starts the service with
        // ACTION_STOP_ALARM.
        assertEquals(SentinelaService.ACTION_STOP_ALARM, shadowOf(alarm.actions[0].actionIntent).getSavedIntent().getAction());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(alarmPlayer.isPlaying());
        List<JSONObject> alerts = api.trips.get(tripId);
        // Alerts are posted asynchronously, so the test waits for the first, then checks it is the
        // only one.
        assertEquals("2min_arrival", MainLooper.await(() -> alerts.isEmpty() ? null : alerts.get(0)).getString("stage"));
        assertEquals(1, alerts.size());
    }

    @Test
    public void stopAlarmActionSilencesTheAlarm() throws Exception {
        // No ids are stored and no trip exists, yet a disconnect alone must ring the alarm.
        run(broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Carro do Pai"));
        alarmNotification().actions[0].actionIntent.send();
        // Sending the PendingIntent starts the service; run passes that intent to the instance
        // that is ringing.
        run(shadowOf(app).getNextStartedService());

        assertFalse(alarmPlayer.isPlaying());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(alarmNotification());
    }

    @Test
    public void stopSentinelaStopsTheAlarmAndTheService() throws Exception {
        storeIds();
        connect();
        run(broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Carro do Pai"));
        SentinelaService sentinela = run(new Intent(app, SentinelaService.class).setAction(SentinelaService.ACTION_STOP_SENTINELA));

        assertFalse(alarmPlayer.isPlaying());
        assertTrue(shadowOf(sentinela).isForegroundStopped());
        assertTrue(shadowOf(sentinela).isStoppedBySelf());
    }

    @Test
    public void broadcastWithoutDeviceOrStoredIdsSendsTheDefaults() {
        Intent started = broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, null);
        assertEquals(SentinelaService.ACTION_START_SENTINELA, started.getAction());
        // With no device and nothing stored, the intent carries these fallback names and zero ids.
        assertEquals("Veículo", started.getStringExtra("device_name"));
        assertEquals("Criança", started.getStringExtra("child_name"));
        assertEquals(0, started.getIntExtra("user_id", -1));
        assertEquals(0, started.getIntExtra("child_id", -1));
        assertEquals(0, started.getIntExtra("vehicle_id", -1));
    }

    @Test
    public void otherActionsStartNothing() {
        // onReceive is called directly, so no looper idling is needed.
        new BluetoothConnectionReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedTripStartLeavesNoTripId() throws Exception {
        storeIds();
        connect();
        // Stopping the server makes the second trip start fail; the test then waits for the
        // service's error log.
        api.stop();
        run(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Carro do Pai"));
        MainLooper.await(() -> ShadowLog.getLogsForTag("AnjoSentinelaService").stream()
            .filter(log -> log.msg.startsWith("Erro ao iniciar viagem")).findFirst().orElse(null));
        // The first connect stored a positive id, so 0 shows the failed start cleared it.
        assertEquals(0, prefs.getInt("active_trip_id", 0));
    }
}
