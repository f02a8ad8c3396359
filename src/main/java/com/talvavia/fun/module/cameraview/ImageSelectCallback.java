/*
 * Receives the picked image path, null when the pick is cancelled, and its orientation.
 */
package com.talvavia.fun.module.cameraview;

public interface ImageSelectCallback {
    void onImageSelect(String path, int orientation);
}
