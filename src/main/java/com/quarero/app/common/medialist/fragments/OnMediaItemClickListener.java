/*
 * Callback for taps and long presses on a media item with position.
 */
package com.quarero.app.common.medialist.fragments;

import com.quarero.app.common.medialist.beans.MediaItem;

public interface OnMediaItemClickListener {
    void onItemClick(MediaItem mediaItem, int pos);
    void onItemLongClick(MediaItem mediaItem, int pos);


}
