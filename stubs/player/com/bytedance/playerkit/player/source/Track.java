// Stand-in for the video player SDK's track (com.bytedance.playerkit), which is not served: one
// playable stream of a media source.
package com.bytedance.playerkit.player.source;

public class Track {
    private final String url;

    public Track(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
