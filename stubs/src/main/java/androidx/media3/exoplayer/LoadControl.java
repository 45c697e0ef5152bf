// Stand-in for androidx.media3.exoplayer.LoadControl: the buffering policy handed to the player.
package androidx.media3.exoplayer;

public interface LoadControl {}
