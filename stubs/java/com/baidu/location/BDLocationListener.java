// Stand-in for the Baidu location SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's fix callback (called on the main thread).
 */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
