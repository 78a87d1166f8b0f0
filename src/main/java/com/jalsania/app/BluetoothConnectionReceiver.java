/*
 * Turns Bluetooth link events into car-connection state and commands for SentinelaService. On a
 * connect or disconnect broadcast it updates the static connection flags, then reads the stored
 * ids and child name from shared preferences. It sends these, with the device name, to the service
 * in an intent whose action names the event. Any other action is only logged.
 */
package com.jalsania.app;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class BluetoothConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = "AnjoBluetoothReceiver";
    
    // Estado global da conexão veicular
    public static volatile boolean isCarConnected = false;
    /**
     * Set on connect but left as is on disconnect, so after isCarConnected turns false it still
     * holds the last device's name.
     */
    public static volatile String connectedCarDeviceName = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Without an action there is nothing to match, so the broadcast is dropped before any
        // device or preference lookup.
        if (action == null) return;

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // "Veículo" is used only when the intent carries no device; a device's own name is passed
        // on exactly as getName returns it.
        String deviceName = (device != null) ? device.getName() : "Veículo";
        
        Log.d(TAG, "Bluetooth Action: " + action + " | Device: " + deviceName);

        // Ler dados persistidos das preferências compartilhadas
        SharedPreferences prefs = context.getSharedPreferences("anjo_sentinela_prefs", Context.MODE_PRIVATE);
        // Missing keys give 0 for each id and "Criança" for the name, so the service gets these
        // defaults when nothing has been stored yet.
        int userId = prefs.getInt("user_id", 0);
        int childId = prefs.getInt("child_id", 0);
        int vehicleId = prefs.getInt("vehicle_id", 0);
        String childName = prefs.getString("child_name", "Criança");

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            Log.d(TAG, "Conexão Bluetooth veicular detectada em segundo plano: " + deviceName);
            isCarConnected = true;
            connectedCarDeviceName = deviceName;

            // Iniciar o serviço Sentinela
            Intent serviceIntent = new Intent(context, SentinelaService.class);
            // The service tells the two events apart by this action string, since both intents
            // carry the same extras.
            serviceIntent.setAction(SentinelaService.ACTION_START_SENTINELA);
            serviceIntent.putExtra("device_name", deviceName);
            serviceIntent.putExtra("user_id", userId);
            serviceIntent.putExtra("child_id", childId);
            serviceIntent.putExtra("vehicle_id", vehicleId);
            serviceIntent.putExtra("child_name", childName);
            
            // From API 26 a service started while the app is in the background must be started as
            // a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            Log.d(TAG, "Desconexão Bluetooth veicular detectada em segundo plano: " + deviceName);
            isCarConnected = false;

            // Notificar o serviço sobre a desconexão
            Intent serviceIntent = new Intent(context, SentinelaService.class);
            // A disconnect is also delivered by starting the service, so the same version check
            // applies here.
            serviceIntent.setAction(SentinelaService.ACTION_CAR_DISCONNECTED);
            serviceIntent.putExtra("device_name", deviceName);
            serviceIntent.putExtra("user_id", userId);
            serviceIntent.putExtra("child_id", childId);
            serviceIntent.putExtra("vehicle_id", vehicleId);
            serviceIntent.putExtra("child_name", childName);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
