/*
 * Starts the Capacitor bridge activity with BluetoothDetectorPlugin registered before
 * super.onCreate builds the bridge that loads it.
 */
package com.jalsania.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BluetoothDetectorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
