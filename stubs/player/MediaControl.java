// Stands in for the player library's MediaControl (not served): a controller the player shows and hides.
package player;

import android.view.View;
import android.widget.MediaController;

public interface MediaControl {
    void hide();

    boolean isShowing();

    void show(int timeout);

    void show();

    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaController.MediaPlayerControl player);
}
