/*
 * Robolectric test that a fully created MainActivity has a bridge with a WebView and a plugin
 * under the Capacitor name BluetoothDetector, the pluginId the web side posts.
 */
package com.jalsania.app;

import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithTheBluetoothDetectorPlugin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getWebView());
        assertNotNull(bridge.getPlugin("BluetoothDetector"));
    }
}
