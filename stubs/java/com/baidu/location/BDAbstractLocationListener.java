package com.baidu.location;

/**
 * Stand-in for the location SDK's listener, called with each position the client finds.
 */
public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
