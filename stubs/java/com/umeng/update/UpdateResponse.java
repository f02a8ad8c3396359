// Stand-in for the Umeng update SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's description of a new version: the one a test published
 * through {@link UmengUpdateAgent#publish}, handed to the listener when it is newer than the app.
 */
public class UpdateResponse {

    public final int versionCode;
    public final String version;

    public UpdateResponse(int versionCode, String version) {
        this.versionCode = versionCode;
        this.version = version;
    }
}
