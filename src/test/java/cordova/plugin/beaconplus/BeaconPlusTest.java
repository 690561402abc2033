/*
 * Exercises the BeaconPlus Cordova plugin under Robolectric by sending actions through a real
 * PluginManager and reading back the PluginResults that reach a mocked web view. Before each test,
 * setUp powers on the shadow Bluetooth adapter and builds a fresh activity, Cordova interface and
 * plugin manager. exec drives an action with an empty argument array. lastResult reads the newest
 * result posted for a callback id. bluetoothChangesTo fakes an adapter state broadcast and drains
 * the main looper so that receivers have run before the next assertion.
 */
package cordova.plugin.beaconplus;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconPlusTest {
    /**
     * The mock records every sendPluginResult call, and lastResult reads those calls back.
     */
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private AppCompatActivity activity;
    private CordovaInterfaceImpl cordova;
    private PluginManager pluginManager;

    @Before
    public void setUp() {
        // Bluetooth starts on in every test, so a test that needs it off has to disable it itself.
        adapter.enable();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        // With onload false, Cordova creates the plugin on its first exec rather than here.
        pluginManager = new PluginManager(webView, cordova,
                List.of(new PluginEntry("BeaconPlus", "cordova.plugin.beaconplus.BeaconPlus", false)));
    }

    private void exec(String action, String callbackId) {
        pluginManager.exec("BeaconPlus", action, callbackId, "[]");
    }

    private PluginResult lastResult(String callbackId) {
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        // This fails the test if nothing was sent for the id. getValue keeps only the last
        // capture, so earlier results for the same id are ignored.
        verify(webView, atLeastOnce()).sendPluginResult(result.capture(), eq(callbackId));
        return result.getValue();
    }

    private void bluetoothChangesTo(int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Robolectric queues broadcasts on the main looper, so without idle() the receivers would
        // not yet have run.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void startScanSendsEachBatchOfBeaconsAndKeepsTheCallback() {
        exec("startScan", "scan");
        // One advertising structure: the length 3 covers the type byte 0x09 (complete local name)
        // plus the two name bytes.
        byte[] advertisement = {3, 0x09, 'B', '1'}; // the local name "B1"
        // The arguments are an RSSI of -60 and a timestamp of 0.
        ScanResult seen = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement), -60, 0);
        // If startScan registered no callback, this loop does nothing and lastResult then fails
        // its verification.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
        }

        PluginResult result = lastResult("scan");
        // The expected JSON fixes the key order as name, rssi, then macAddress.
        assertEquals("[{\"name\":\"B1\",\"rssi\":-60,\"macAddress\":\"00:11:22:33:44:55\"}]", result.getStrMessage());
        // Keeping the callback lets later batches reuse the same callback id.
        assertTrue(result.getKeepCallback());
    }

    @Test
    public void startScanAsksToTurnBluetoothOnWhenItIsOffAndScansOnceItIsOn() {
        adapter.disable();
        exec("startScan", "scan");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The adapter has to report enabled before the broadcast, because the stub scanner only
        // starts while isEnabled is true.
        adapter.enable();
        bluetoothChangesTo(BluetoothAdapter.STATE_ON);
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void stopScanStopsTheScanAndTheService() {
        // This checks that stopScan answers even when no scan was ever started.
        exec("stopScan", "fresh");
        assertEquals("Arret du scan des beacons", lastResult("fresh").getStrMessage());
        exec("startScan", "scan");
        exec("stopScan", "stop");
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // After stopScan, an off broadcast must not prompt to enable Bluetooth, which shows that
        // the state receiver is gone.
        bluetoothChangesTo(BluetoothAdapter.STATE_OFF);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void checkPermissionsRequestsTheMissingOnesAndAnswersOnceTheUserHasReplied() throws Exception {
        // The order matters, because assertArrayEquals compares the request element by element.
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        exec("checkPermissions", "denied");
        var request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        // -1 is PackageManager.PERMISSION_DENIED for each of the four permissions.
        cordova.onRequestPermissionResult(request.requestCode, permissions, new int[]{-1, -1, -1, -1});
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), lastResult("denied").getStatus());

        exec("checkPermissions", "granted");
        // The shadow grant makes the permission check agree with the all-zero (PERMISSION_GRANTED)
        // results passed next.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        cordova.onRequestPermissionResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, new int[4]);
        assertEquals("The app can use the locations APIs", lastResult("granted").getStrMessage());
    }

    @Test
    public void anyOtherActionIsRefused() {
        // "connect" is not among the actions exercised above and is expected to be rejected.
        exec("connect", "other");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), lastResult("other").getStatus());
    }
}
