// Stand-in for androidx.media3.ui.PlayerView: a FrameLayout holding the player and its display settings
// (the stand-in player renders no frames).
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;

    private Player player;
    private boolean useController = true;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    private int showBuffering = SHOW_BUFFERING_NEVER;

    public PlayerView(Context context) { super(context); }

    public void setPlayer(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    /**
     * These setters only store their values; unlike media3's view, nothing here shows or hides
     * controls, resizes video or shows a buffering indicator.
     */
    public void setUseController(boolean useController) { this.useController = useController; }

    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }

    public void setShowBuffering(int showBuffering) { this.showBuffering = showBuffering; }
}
