// Stand-in for the video player SDK's playback controller (com.bytedance.playerkit), which is not
// served: plays the media source of the VideoView bound to it on one VolcPlayer at a time, and
// dispatches the players' events and its own to its listeners.
package com.bytedance.playerkit.player.playback;

import com.bytedance.playerkit.player.Player;
import com.bytedance.playerkit.player.PlayerEvent;
import com.bytedance.playerkit.player.source.MediaSource;
import com.bytedance.playerkit.player.volcengine.VolcPlayer;
import com.bytedance.playerkit.utils.event.Dispatcher;
import com.bytedance.playerkit.utils.event.Event;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlaybackController {
    /** Where continue-play sources stopped, by vid (the latest 50). */
    private static final Map<String, Long> STOPPED_AT = new LinkedHashMap<String, Long>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > 50;
        }
    };

    private final Dispatcher dispatcher = new Dispatcher(this);
    private VideoView videoView;
    private VolcPlayer player;

    public void addPlaybackListener(Dispatcher.EventListener listener) {
        dispatcher.addEventListener(listener);
    }

    public Player player() {
        return player;
    }

    public VideoView videoView() {
        return videoView;
    }

    /** Makes [view] the one this controller plays; the previous view's playback stops. */
    public void bindVideoView(VideoView view) {
        if (view == videoView) return;
        stopPlayback();
        if (videoView != null) videoView.controller = null;
        videoView = view;
        view.controller = this;
        dispatcher.dispatchEvent(new Event(PlayerEvent.PLAYBACK_BIND_VIDEO_VIEW));
    }

    /** Starts (or resumes) the bound view's source; a new source gets a new player. */
    public void startPlayback() {
        MediaSource source = videoView == null ? null : videoView.getDataSource();
        if (source == null) return;
        dispatcher.dispatchEvent(new Event(PlayerEvent.PLAYBACK_START));
        if (player != null && player.getDataSource() != source) stopPlayback();
        if (player == null) {
            player = new VolcPlayer(source, dispatcher);
            dispatcher.dispatchEvent(new Event(PlayerEvent.PLAYBACK_BIND_PLAYER));
            Long stoppedAt = source.isContinuePlay() ? STOPPED_AT.remove(source.getVid()) : null;
            if (stoppedAt != null) player.seekTo(stoppedAt);
        }
        player.start();
    }

    public void pausePlayback() {
        if (player != null) player.pause();
    }

    /** Stops and releases the player. */
    public void stopPlayback() {
        if (player == null) return;
        dispatcher.dispatchEvent(new Event(PlayerEvent.PLAYBACK_STOP));
        player.stop();
        keepPosition();
        player.release(true);
        player = null;
    }

    /** Lets go of the player without ending its playback for anyone listening. */
    public void unbindPlayer() {
        if (player == null) return;
        keepPosition();
        player.release(false);
        player = null;
    }

    private void keepPosition() {
        MediaSource source = player.getDataSource();
        if (source.isContinuePlay() && !player.isCompleted()) {
            STOPPED_AT.put(source.getVid(), player.getCurrentPosition());
        }
    }
}
