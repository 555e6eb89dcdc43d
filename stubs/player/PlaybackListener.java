// Stands in for the player library's PlaybackListener (not served): the player's next/previous buttons.
package player;

public interface PlaybackListener {
    void onNextClicked();

    void onPreviousClicked();
}
