// Stand-in for the Umeng update SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's description of a new version. The stand-in never finds
 * one, so it never hands an instance out (the listener gets null).
 */
public class UpdateResponse {
}
