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
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private AppCompatActivity activity;
    private PluginManager pluginManager;

    @Before
    public void setUp() {
        adapter.enable();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                List.of(new PluginEntry("BeaconPlus", "cordova.plugin.beaconplus.BeaconPlus", false)));
    }

    private void exec(String action, String callbackId) {
        pluginManager.exec("BeaconPlus", action, callbackId, "[]");
    }

    private PluginResult lastResult(String callbackId) {
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        verify(webView, atLeastOnce()).sendPluginResult(result.capture(), eq(callbackId));
        return result.getValue();
    }

    private void bluetoothChangesTo(int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void startScanSendsEachBatchOfBeaconsAndKeepsTheCallback() {
        exec("startScan", "scan");
        byte[] advertisement = {2, 0x01, 0x06, 3, 0x09, 'B', '1'}; // flags, then the local name "B1"
        for (String mac : List.of("00:11:22:33:44:55", "00:11:22:33:44:66")) {
            ScanResult seen = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(advertisement), -60, 0);
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
            }
        }

        PluginResult result = lastResult("scan");
        assertEquals("[{\"name\":\"B1\",\"rssi\":-60,\"macAddress\":\"00:11:22:33:44:55\"},"
                + "{\"name\":\"B1\",\"rssi\":-60,\"macAddress\":\"00:11:22:33:44:66\"}]", result.getStrMessage());
        assertTrue(result.getKeepCallback());
    }

    @Test
    public void startScanAsksToTurnBluetoothOnWhenItIsOffAndWhenItGoesOff() {
        adapter.disable();
        exec("startScan", "scan");
        var prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        assertEquals(3, prompt.requestCode);

        bluetoothChangesTo(BluetoothAdapter.STATE_ON);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        bluetoothChangesTo(BluetoothAdapter.STATE_OFF);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void stopScanStopsTheScanAndTheService() {
        exec("startScan", "scan");
        exec("stopScan", "stop");
        assertEquals("Arret du scan des beacons", lastResult("stop").getStrMessage());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        bluetoothChangesTo(BluetoothAdapter.STATE_OFF);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void checkPermissionsRequestsTheMissingOnesAndSucceedsOnlyWhenAllAreGranted() {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        exec("checkPermissions", "denied");
        assertEquals(PluginResult.Status.ERROR.ordinal(), lastResult("denied").getStatus());
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(permissions);
        exec("checkPermissions", "granted");
        assertEquals("The app can use the locations APIs", lastResult("granted").getStrMessage());
    }

    @Test
    public void anyOtherActionIsRefused() {
        exec("connect", "other");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), lastResult("other").getStatus());
    }
}
