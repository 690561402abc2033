// Stand-in for Minew's BeaconPlus SDK, which no registry serves: what the last advertisement of a beacon told.
package com.minew.beaconplus.sdk;

public class MTFrameHandler {
    String mac;
    String name;
    int rssi;

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}
