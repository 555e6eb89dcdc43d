/*
 * Tracks whether the live-playback controls count as shown, for a MediaControl whose other calls
 * do nothing. hide() and show() change the flag only after setLandOrientation(true) has been
 * called; in portrait the flag keeps its last value.
 */
package com.quarero.app.common.play;

import android.view.View;
import android.widget.MediaController;

import player.MediaControl;

public class LiveController implements MediaControl {

    /**
     * Starts true, so isShowing() reports visible until a hide() happens in landscape.
     */
    private boolean showing = true;

    private boolean isLand = false;

    @Override
    public void hide(){
        if (showing) {
            if (isLand) {
                showing = false;
            }
        }
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    public void setLandOrientation(boolean isLand) {
        this.isLand = isLand;
    }

    @Override
    public void show(int timeout) {

    }

    @Override
    public void show() {
        if (!showing) {
            if (isLand) {
                showing = true;
            }
        }
    }

    @Override
    public void setAnchorView(View view) {

    }

    public void showOnce(View view) {

    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {

    }
}
