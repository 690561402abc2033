// Stand-in for Minew's BeaconPlus SDK, which no registry serves.
package com.minew.beaconplus.sdk.interfaces;

import com.minew.beaconplus.sdk.enums.BluetoothState;

public interface OnBluetoothStateChangedListener {
    void onStateChanged(BluetoothState state);
}
