// Stand-in for Minew's BeaconPlus SDK, which no registry serves.
package com.minew.beaconplus.sdk.interfaces;

import com.minew.beaconplus.sdk.MTPeripheral;

import java.util.List;

public interface MTCentralManagerListener {
    void onScanedPeripheral(List<MTPeripheral> list);
}
