// Stand-in for the video player SDK's media source (com.bytedance.playerkit), which is not served:
// what a player plays (its id, tracks and known duration) and extras for whoever bound it.
package com.bytedance.playerkit.player.source;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaSource {
    private final String vid;
    private final List<Track> tracks;
    private final long duration;
    private final Map<String, Object> extras = new HashMap<>();
    private boolean continuePlay;

    /** [duration] in ms, 0 when unknown. */
    public MediaSource(String vid, String url, long duration) {
        this.vid = vid;
        this.tracks = Collections.singletonList(new Track(url));
        this.duration = duration;
    }

    public String getVid() {
        return vid;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public long getDuration() {
        return duration;
    }

    /** A source that continues from where the same vid last stopped. */
    public boolean isContinuePlay() {
        return continuePlay;
    }

    public void setContinuePlay(boolean continuePlay) {
        this.continuePlay = continuePlay;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public <T> T getExtra(String key, Class<T> type) {
        Object value = extras.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
