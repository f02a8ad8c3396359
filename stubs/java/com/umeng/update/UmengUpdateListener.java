// Stand-in for the Umeng update SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's result callback. status: 0 update found, 1 no update,
 * 2 no wifi, 3 timeout.
 */
public interface UmengUpdateListener {
    void onUpdateReturned(int status, UpdateResponse response);
}
