// Stand-in for the video player SDK's player (com.bytedance.playerkit), which is not served. See
// VolcPlayer: it keeps playback state and positions, it decodes and draws nothing.
package com.bytedance.playerkit.player;

public interface Player {
    boolean isPlaying();

    /** ms */
    long getCurrentPosition();

    /** ms; 0 when the source does not tell */
    long getDuration();

    void start();

    void seekTo(long position);

    /** Prepared, started, paused or completed. */
    boolean isInPlaybackState();

    boolean isCompleted();

    boolean isPaused();

    float getSpeed();

    void setSpeed(float speed);

    /** The engine-specific player behind this one. */
    Object getPlayerAdapter();
}
