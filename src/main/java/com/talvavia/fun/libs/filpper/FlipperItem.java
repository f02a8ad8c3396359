/*
 * Route entry pairing a flipper child index (id) with its page id (viewId).
 */
package com.talvavia.fun.libs.filpper;

public class FlipperItem {
    public int id;
    public int viewId;
}
