// Stand-in for the video player SDK (com.bytedance.playerkit), which is not served: the codes of
// the events its players and playback controllers dispatch (only those the app listens for).
package com.bytedance.playerkit.player;

public final class PlayerEvent {
    private PlayerEvent() {
    }

    public static final int ACTION_RELEASE = 1006;
    public static final int STATE_STARTED = 2004;
    public static final int STATE_PAUSED = 2005;
    public static final int STATE_STOPPED = 2006;
    public static final int STATE_RELEASED = 2007;
    public static final int STATE_COMPLETED = 2008;
    public static final int STATE_ERROR = 2009;
    public static final int INFO_VIDEO_RENDERING_START = 3004;
    public static final int INFO_BUFFERING_START = 3007;
    public static final int INFO_BUFFERING_END = 3008;
    public static final int INFO_PROGRESS_UPDATE = 3012;
    public static final int INFO_CACHE_UPDATE = 3016;
    public static final int PLAYBACK_START = 10002;
    public static final int PLAYBACK_STOP = 10003;
    public static final int PLAYBACK_BIND_PLAYER = 20001;
    public static final int PLAYBACK_BIND_VIDEO_VIEW = 20003;
}
