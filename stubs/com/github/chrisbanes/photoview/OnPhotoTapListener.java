// Stands in for PhotoView's OnPhotoTapListener (PhotoView 2.x is not served on Maven Central).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /** x and y are fractions (0..1) of the view's width and height. */
    void onPhotoTap(ImageView view, float x, float y);
}
