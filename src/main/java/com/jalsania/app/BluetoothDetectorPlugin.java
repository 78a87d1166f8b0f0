/*
 * Capacitor plugin with three calls for the web layer. getConnectedDevice reports a named
 * Bluetooth audio output, but only while the adapter is on. wakeScreen lets the activity show over
 * the lock screen and turn the screen on. getPairedDevices lists bonded devices; on Android 12+ it
 * may first request the "bluetooth" permission alias and then resume through
 * pairedDevicesPermCallback. Both Bluetooth paths read AudioManager outputs to tell which device
 * is playing audio now. getConnectedDevice and wakeScreen always resolve, even on failure, while
 * the paired-devices path rejects on unexpected exceptions.
 */
package com.jalsania.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Set;

/**
 * Plugin para detectar dispositivos de áudio Bluetooth conectados.
 *
 * Usa AudioManager.getDevices(OUTPUTS_ONLY) e o ProductName das saídas
 * Bluetooth (A2DP, SCO e, no Android 12+, BLE headset).
 */
@CapacitorPlugin(
  name = "BluetoothDetector",
  permissions = {
    @Permission(
      alias = "bluetooth",
      strings = {
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.BLUETOOTH_CONNECT,
      }
    )
  }
)
public class BluetoothDetectorPlugin extends Plugin {

    @PluginMethod
    public void getConnectedDevice(PluginCall call) {
        try {
            // Both stay null unless a Bluetooth output with a non-empty product name is found, and
            // a null deviceName leads to the connected=false branch below.
            String deviceName = null;
            String deviceType = null;

            // Detecta TYPE_BLUETOOTH_A2DP (caixas/fones) e TYPE_BLUETOOTH_SCO (hands-free)
            AudioManager audioManager = (AudioManager) getContext()
                .getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                AudioDeviceInfo[] outputs = audioManager.getDevices(
                    AudioManager.GET_DEVICES_OUTPUTS
                );
                for (AudioDeviceInfo dev : outputs) {
                    int type = dev.getType();

                    // The SDK check short-circuits first, so BLE headsets are matched only on
                    // Android 12 and later.
                    boolean isBluetooth = (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                        || (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET);

                    if (isBluetooth) {
                        CharSequence productName = dev.getProductName();
                        // Outputs with a null or empty product name are skipped and the scan goes
                        // on, so the first named Bluetooth output in array order wins.
                        if (productName != null && productName.length() > 0) {
                            deviceName = productName.toString();
                            // An A2DP output gives "Multimídia do Carro"; an SCO output or a BLE
                            // headset gives "Bluetooth Automotivo".
                            deviceType = (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                                ? "Multimídia do Carro"
                                : "Bluetooth Automotivo";
                            break; // Um dispositivo com nome é suficiente para a checagem
                        }
                    }
                }
            }

            // Estado do rádio Bluetooth; só reporta conexão se o adaptador estiver ligado
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean adapterEnabled = (adapter != null && adapter.isEnabled());

            JSObject res = new JSObject();
            res.put("adapterEnabled", adapterEnabled);
            
            // A found output alone is not enough: if the adapter is off or missing, the result is
            // connected=false with a null name, even when deviceName was set.
            if (adapterEnabled && deviceName != null) {
                res.put("connected", true);
                res.put("name", deviceName);
                res.put("type", deviceType != null ? deviceType : "Bluetooth");
            } else {
                res.put("connected", false);
                res.put("name", null);
            }

            call.resolve(res);

        } catch (Exception e) {
            // This error result has no adapterEnabled or name keys and is still resolved, so the
            // caller must read connected and error instead of expecting a rejection.
            JSObject res = new JSObject();
            res.put("connected", false);
            res.put("error", e.getMessage());
            call.resolve(res);
        }
    }

    /**
     * Acorda a tela do celular e deixa o aplicativo visível por cima do bloqueio.
     */
    @PluginMethod
    public void wakeScreen(PluginCall call) {
        try {
            // Activity and window changes must run on the UI thread. The lambda runs later, so the
            // success=true resolved below only means the task was posted, and exceptions inside it
            // are swallowed.
            getActivity().runOnUiThread(() -> {
                try {
                    // setShowWhenLocked and setTurnScreenOn exist from API 27 on, while the window
                    // flags below are added on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        getActivity().setShowWhenLocked(true);
                        getActivity().setTurnScreenOn(true);
                    }
                    // Mantém a tela acesa + mostra por cima do bloqueio + liga a tela
                    getActivity().getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    );
                } catch (Exception ignored) {}
            });

            JSObject res = new JSObject();
            res.put("success", true);
            call.resolve(res);
        } catch (Exception e) {
            JSObject res = new JSObject();
            res.put("success", false);
            call.resolve(res);
        }
    }

    /**
     * Lista dispositivos Bluetooth pareados.
     * No Android 12+ requer permissão BLUETOOTH_CONNECT concedida em runtime.
     */
    @PluginMethod
    public void getPairedDevices(PluginCall call) {
        try {
            // Verificar permissão no Android 12+ antes de chamar getBondedDevices()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The runtime check happens only on Android 12+; older versions rely on the
                // install-time permissions listed in the annotation.
                if (ContextCompat.checkSelfPermission(
                        getContext(), Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED) {
                    // Capacitor keeps the call and continues it in the method named here, so that
                    // string must match the callback method's name.
                    requestPermissionForAlias("bluetooth", call, "pairedDevicesPermCallback");
                    return;
                }
            }
            retrievePairedDevices(call);
        } catch (Exception e) {
            call.reject("Erro ao buscar dispositivos pareados: " + e.getMessage());
        }
    }

    @PermissionCallback
    private void pairedDevicesPermCallback(PluginCall call) {
        // This runs whatever the user chose; a denied permission is expected to surface as the
        // SecurityException handled in retrievePairedDevices, which resolves with enabled=false.
        retrievePairedDevices(call);
    }

    private void retrievePairedDevices(PluginCall call) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter or a disabled one, the call resolves with an empty list and no
            // connectedName key.
            if (adapter == null || !adapter.isEnabled()) {
                JSObject res = new JSObject();
                res.put("enabled", false);
                res.put("devices", new JSArray());
                call.resolve(res);
                return;
            }

            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            JSArray arr = new JSArray();

            // Checar qual está realmente conectado agora no nível de áudio do sistema
            String currentConnectedName = null;
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo d : outputs) {
                    int t = d.getType();
                    // Unlike getConnectedDevice, BLE headsets are not considered here, and an
                    // empty product name is still accepted.
                    if ((t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                            && d.getProductName() != null) {
                        currentConnectedName = d.getProductName().toString();
                        break;
                    }
                }
            }

            if (bonded != null) {
                for (BluetoothDevice dev : bonded) {
                    JSObject obj = new JSObject();
                    String name = dev.getName();
                    if (name == null || name.isEmpty()) name = "Dispositivo Bluetooth";
                    
                    obj.put("name", name);
                    obj.put("address", dev.getAddress());
                    // The match is by name, ignoring case, because the audio output only gives a
                    // product name. For example, output "car audio" matches bonded "Car Audio".
                    // Two bonded devices with the same name would both be marked connected.
                    boolean isCurrentlyConnected = (currentConnectedName != null && currentConnectedName.equalsIgnoreCase(name));
                    obj.put("isConnected", isCurrentlyConnected);
                    
                    arr.put(obj);
                }
            }

            JSObject res = new JSObject();
            res.put("enabled", true);
            // This is null when no A2DP or SCO output was found.
            res.put("connectedName", currentConnectedName);
            res.put("devices", arr);
            call.resolve(res);

        } catch (SecurityException e) {
            JSObject res = new JSObject();
            res.put("enabled", false);
            res.put("error", "Permissão Bluetooth necessária");
            res.put("devices", new JSArray());
            call.resolve(res);
        } catch (Exception e) {
            // Failures other than SecurityException reject the call instead of resolving it.
            call.reject("Falha ao listar pareados: " + e.getMessage());
        }
    }
}
