/*
 * Exposes a Minew BeaconPlus Bluetooth beacon scanner to Cordova JavaScript through three actions:
 * startScan, stopScan and checkPermissions. For startScan, checkBluetooth first obtains the shared
 * central manager and starts its service. It only begins scanning once Bluetooth reports power on,
 * asking the user to enable it otherwise. startScan then registers a listener that pushes each
 * scanned batch to the same JavaScript callback. checkPermissions keeps the pending callback in a
 * field so that the permission reply can finish the check on that callback.
 */
package cordova.plugin.beaconplus;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.minew.beaconplus.sdk.MTCentralManager;
import com.minew.beaconplus.sdk.MTFrameHandler;
import com.minew.beaconplus.sdk.MTPeripheral;
import com.minew.beaconplus.sdk.enums.BluetoothState;
import com.minew.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.minew.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class BeaconPlus extends CordovaPlugin {
    public static final String TAG = "BeaconsPlugin";
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Pending permission callback; comparing it with the incoming callback tells checkPermissions
     * whether it already asked for this call.
     */
    CallbackContext context;
    /**
     * Assigned only in checkBluetooth, so startScan depends on checkBluetooth having run first.
     */
    private MTCentralManager mMtCentralManager;
    private static final int BUILD_VERSION_CODES_M = 23;

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    String[] permissions = new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Appended to the location permissions only on API level 31 (S) and above.
     */
    String[] permissionsAndroid12 = new String[]{
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Returning false for an unknown action lets Cordova report that action as invalid to the
     * JavaScript caller.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JsonParseException {

        if (action.equals("startScan")) {
            // Must precede startScan, which dereferences the manager that this call creates.
            checkBluetooth();
            startScan(callbackContext);

            return true;
        } else if (action.equals("stopScan")) {
            stopScan(callbackContext);
            return true;
        } else if (action.equals("checkPermissions")) {
            checkPermissions(callbackContext);
            return true;
        } else {
            return false;
        }
    }

    private void startScan(final CallbackContext callbackContext) {
        Log.e(TAG, "BEFORE START");
        mMtCentralManager.clear();
        // Each call turns the peripheral list it receives into a JSON array string, one object per
        // peripheral with name, rssi and macAddress; an empty list sends "[]".
        mMtCentralManager.setMTCentralManagerListener(new MTCentralManagerListener() {
            @Override
            public void onScanedPeripheral(final List<MTPeripheral> list) {
                JsonArray beacons = new JsonArray();
                Log.e(TAG, "SCAN");
                for (MTPeripheral peripheral : list) {

                    JsonObject beacon = new JsonObject();
                    MTFrameHandler mMTFrameHandler = peripheral.mMTFrameHandler;
                    Log.e(TAG, mMTFrameHandler.getMac());

                    try {
                        Log.e(TAG, "SCAN");
                        beacon.addProperty("name", mMTFrameHandler.getName());
                        beacon.addProperty("rssi", mMTFrameHandler.getRssi());
                        beacon.addProperty("macAddress", mMTFrameHandler.getMac());
                        beacons.add(beacon);
                    }catch (JsonParseException e) {
                        Log.e(TAG, "ERROR"+e.getMessage());
                    }
                }
                String result = new Gson().toJson(beacons);
                Log.e(TAG, result);
                // Keep the callback so every scan batch reaches JavaScript
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult( pluginResult);
            }
        });
    }

    private void checkBluetoothState(BluetoothState state) {
        switch (state) {
            case BluetoothStateNotSupported:
                Log.e("tag", "BluetoothStateNotSupported");

                break;
            case BluetoothStatePowerOff:
                Log.e("tag", "BluetoothStatePowerOff");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Scanning is not started here; the state listener registered in checkBluetooth
                // starts it once power on is reported.
                cordova.startActivityForResult(this, enableBtIntent, REQUEST_ENABLE_BT);
                break;
            case BluetoothStatePowerOn:

                Log.e("tag", "BluetoothStatePowerOn");
                // This is the only place a scan begins, so while Bluetooth is off, startScan just
                // registers its listener.
                mMtCentralManager.startScan();
                break;
        }
    }

    private void checkBluetooth() {
        Context context = cordova.getActivity().getApplicationContext();
        mMtCentralManager = MTCentralManager.getInstance(context);
        mMtCentralManager.startService();

        checkBluetoothState(mMtCentralManager.getBluetoothState(context));
        // Re-runs the same state handling on every change, so turning Bluetooth on later starts
        // the scan.
        mMtCentralManager.setBluetoothChangedListener(new OnBluetoothStateChangedListener() {
            @Override
            public void onStateChanged(BluetoothState state) {
                checkBluetoothState(state);
            }
        });
    }


    /**
     * Stops at the first permission not held; an empty array counts as all granted.
     */
    public boolean hasPermissions(String[] permissions) {
        for(String p : permissions)
        {
            if(!PermissionHelper.hasPermission(this, p))
            {
                return false;
            }
        }
        return true;
    }

    private void checkPermissions(CallbackContext callbackContext) {
        String[] permissions = this.permissions;

        // On API 31 the two location permissions become four, adding BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = concat(permissions, permissionsAndroid12);
        }
        // Asks once; onRequestPermissionResult comes back here with the reply.
        if (!hasPermissions(permissions) && context != callbackContext) {
            context = callbackContext;
            PermissionHelper.requestPermissions(this, 0, permissions);
            return;
        }

        // Reached when permissions were already held, or on the second pass after the request,
        // where context equals callbackContext.
        if(!hasPermissions(permissions))
        {
            callbackContext.error("The app can't use the locations APIs. You must add the right permissions in the app configuration");
        } else {
            callbackContext.success("The app can use the locations APIs");
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results are ignored; permissions are re-read instead, using
        // the callback stored before the request.
        checkPermissions(context);
    }


    /**
     * Example: arrays of lengths 2 and 2 give a copy of a1 padded to length 4, then a2 is copied
     * into indexes 2 and 3.
     */
    private static <Type> Type[] concat (Type[] a1, Type[] a2) {
        Type[] array = Arrays.copyOf(a1, a1.length + a2.length);
        System.arraycopy(a2, 0, array, a1.length, a2.length);
        return array;
    }

    private void stopScan(CallbackContext callbackContext) {
        // The null check lets stopScan succeed even if no scan was ever started, since the manager
        // is only created by checkBluetooth.
        if (mMtCentralManager != null) {
            mMtCentralManager.stopScan();
            mMtCentralManager.stopService();
        }



        callbackContext.success("Arret du scan des beacons");
    }


}
