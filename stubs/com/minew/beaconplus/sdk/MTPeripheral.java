// Stand-in for Minew's BeaconPlus SDK, which no registry serves: one beacon seen by MTCentralManager.
package com.minew.beaconplus.sdk;

public class MTPeripheral {
    public MTFrameHandler mMTFrameHandler = new MTFrameHandler();
}
