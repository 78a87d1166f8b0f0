/*
 * Robolectric tests that drive the plugin as the page does: post a JSON call to the WebView's
 * androidBridge interface, then poll the WebView's last evaluated script for the fromNative reply
 * carrying the same callback id. setUp switches the shadow adapter on and makes one A2DP output
 * named Carro do Pai the only audio output, the device the tests treat as the car. Paired-list
 * tests bond devices first and mostly grant BLUETOOTH_CONNECT beforehand so no prompt holds the
 * call.
 */
package com.jalsania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** The web side's BluetoothDetector calls, sent and answered through MainActivity's Capacitor bridge. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDetectorPluginTest {

    private MainActivity activity;
    private WebView webView;
    private BluetoothAdapter adapter;
    /**
     * JUnit makes a new instance per test, so ids restart at 1 in each.
     */
    private int callbackId;

    @Before
    public void setUp() {
        // setupActivity runs the activity up to resumed, so the bridge and its WebView already
        // exist.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.getBridge().getWebView();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AudioDeviceInfo a2dp = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        // The name goes into the device's internal port object by reflection; getConnectedDevice
        // is expected to report it.
        ReflectionHelpers.setField(ReflectionHelpers.getField(a2dp, "mPort"), "mName", "Carro do Pai");
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(Arrays.asList(a2dp));
    }

    /** Posts the call as the web side does; {@link #answer} reads what the bridge sends back. */
    private String post(String method) throws Exception {
        String id = String.valueOf(++callbackId);
        // Capacitor's MessageHandler is exposed to the page under the name androidBridge;
        // postMessage is the page's entry point.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "BluetoothDetector")
            .put("methodName", method).put("options", new JSONObject()).toString());
        return id;
    }

    private JSONObject answer(String id) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        String js = MainLooper.await(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            return last != null && last.startsWith(prefix) && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        });
        // The reply reads window.Capacitor.fromNative({...}); cutting the prefix and the last
        // parenthesis leaves the JSON, whose data member holds what the plugin resolved.
        return new JSONObject(js.substring(prefix.length(), js.length() - 1)).getJSONObject("data");
    }

    private JSONObject call(String method) throws Exception {
        return answer(post(method));
    }

    private void bond(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Copied first because setBondedDevices replaces the whole set; LinkedHashSet keeps
        // bonding order and ignores a device already present.
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    @Test
    public void getConnectedDeviceReportsTheCarOnlyWhileTheAdapterIsOn() throws Exception {
        JSONObject connected = call("getConnectedDevice");
        assertTrue(connected.getBoolean("connected"));
        assertEquals("Carro do Pai", connected.getString("name"));
        assertEquals("Multimídia do Carro", connected.getString("type"));

        // The output device is still listed, so the adapter being off alone must give connected
        // false.
        shadowOf(adapter).setEnabled(false);
        JSONObject off = call("getConnectedDevice");
        assertFalse(off.getBoolean("connected"));
        assertFalse(off.getBoolean("adapterEnabled"));
    }

    @Test
    public void getPairedDevicesMarksTheConnectedOne() throws Exception {
        // Granted up front so the plugin answers at once instead of asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        bond("00:11:22:33:44:55", "Carro do Pai");
        bond("66:77:88:99:AA:BB", "Fone");

        JSONObject paired = call("getPairedDevices");
        assertTrue(paired.getBoolean("enabled"));
        assertEquals("Carro do Pai", paired.getString("connectedName"));
        JSONArray devices = paired.getJSONArray("devices");
        assertEquals(2, devices.length());
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            // Only the bonded device named like the A2DP output is marked connected.
            assertEquals(device.getString("name").equals("Carro do Pai"), device.getBoolean("isConnected"));
            assertNotNull(device.getString("address"));
        }
    }

    @Test
    public void getPairedDevicesAsksForThePermissionAndAnswersOnceGranted() throws Exception {
        bond("00:11:22:33:44:55", "Carro do Pai");
        String id = post("getPairedDevices");
        // The call is handled off the test thread, so the test waits until a permission request is
        // recorded.
        ShadowActivity.PermissionsRequest request = MainLooper.await(() -> shadowOf(activity).getLastRequestedPermission());
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));

        // The result callback alone would not change later permission checks, so the shadow grants
        // them too.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Answering with the request's own code lets the bridge resume the held call, read below
        // by its saved id.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        JSONObject paired = answer(id);
        assertEquals(1, paired.getJSONArray("devices").length());
        assertTrue(paired.getJSONArray("devices").getJSONObject(0).getBoolean("isConnected"));
    }

    @Test
    public void getPairedDevicesWithTheAdapterOffAnswersDisabled() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With permission granted, only the adapter being off accounts for the disabled answer and
        // empty list.
        shadowOf(adapter).setEnabled(false);
        JSONObject paired = call("getPairedDevices");
        assertFalse(paired.getBoolean("enabled"));
        assertEquals(0, paired.getJSONArray("devices").length());
    }

    @Test
    public void wakeScreenShowsTheAppOverTheLockScreen() throws Exception {
        assertTrue(call("wakeScreen").getBoolean("success"));
        // The mask checks these three flags and ignores any others the window has.
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
    }
}
