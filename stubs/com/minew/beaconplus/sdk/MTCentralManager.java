// Stand-in for Minew's BeaconPlus SDK, which no registry serves: a small scanner over Android's own
// Bluetooth LE classes.
package com.minew.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.minew.beaconplus.sdk.enums.BluetoothState;
import com.minew.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.minew.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MTCentralManager {
    private static MTCentralManager instance;
    private final Context context;
    private final Map<String, MTPeripheral> peripherals = new LinkedHashMap<>();
    private MTCentralManagerListener listener;
    private OnBluetoothStateChangedListener bluetoothChangedListener;
    private boolean serviceStarted;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (bluetoothChangedListener != null && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)) {
                bluetoothChangedListener.onStateChanged(state == BluetoothAdapter.STATE_ON
                        ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff);
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String mac = result.getDevice().getAddress();
            MTFrameHandler frame = peripherals.computeIfAbsent(mac, key -> new MTPeripheral()).mMTFrameHandler;
            frame.mac = mac;
            frame.name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            frame.rssi = result.getRssi();
            if (listener != null) {
                listener.onScanedPeripheral(new ArrayList<>(peripherals.values()));
            }
        }
    };

    private MTCentralManager(Context context) {
        this.context = context;
    }

    public static synchronized MTCentralManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new MTCentralManager(context);
        }
        return instance;
    }

    public BluetoothState getBluetoothState(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return BluetoothState.BluetoothStateNotSupported;
        }
        return adapter.isEnabled() ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff;
    }

    public void startService() {
        if (!serviceStarted) {
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            serviceStarted = true;
        }
    }

    public void stopService() {
        if (serviceStarted) {
            context.unregisterReceiver(stateReceiver);
            serviceStarted = false;
        }
    }

    public void setBluetoothChangedListener(OnBluetoothStateChangedListener listener) {
        bluetoothChangedListener = listener;
    }

    public void setMTCentralManagerListener(MTCentralManagerListener listener) {
        this.listener = listener;
    }

    public void startScan() {
        if (getBluetoothState(context) == BluetoothState.BluetoothStatePowerOn) {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanCallback);
        }
    }

    public void stopScan() {
        if (getBluetoothState(context) == BluetoothState.BluetoothStatePowerOn) {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    public void clear() {
        peripherals.clear();
    }
}
