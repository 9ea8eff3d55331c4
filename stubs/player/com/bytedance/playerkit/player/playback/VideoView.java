// Stand-in for the video player SDK's video view (com.bytedance.playerkit), which is not served: a
// plain FrameLayout that draws nothing, holding the media source its PlaybackController plays.
package com.bytedance.playerkit.player.playback;

import android.content.Context;
import android.widget.FrameLayout;

import com.bytedance.playerkit.player.Player;
import com.bytedance.playerkit.player.source.MediaSource;

public class VideoView extends FrameLayout {
    PlaybackController controller;
    private MediaSource dataSource;

    public VideoView(Context context) {
        super(context);
    }

    public MediaSource getDataSource() {
        return dataSource;
    }

    /** The controller plays [source] from its next startPlayback. */
    public void bindDataSource(MediaSource source) {
        dataSource = source;
    }

    public PlaybackController controller() {
        return controller;
    }

    public Player player() {
        return controller == null ? null : controller.player();
    }

    public void startPlayback() {
        if (controller != null) controller.startPlayback();
    }

    public void stopPlayback() {
        if (controller != null) controller.stopPlayback();
    }
}
