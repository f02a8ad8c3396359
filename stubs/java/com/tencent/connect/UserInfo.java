// Stand-in for the Tencent QQ SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.tencent.connect;

/**
 * Stand-in for the Tencent QQ SDK's user-profile request. The app only declares a field of this
 * type and never uses it.
 */
public class UserInfo {
}
