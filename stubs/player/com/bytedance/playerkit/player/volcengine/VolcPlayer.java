// Stand-in for the video player SDK's player on TTVideoEngine (com.bytedance.playerkit), which is
// not served. It decodes and draws nothing: it keeps the playback state of one media source, the
// position moving with the clock (times the speed) while started, completion at the source's
// duration and an error for a source without a URL, and dispatches the SDK's event for each step.
package com.bytedance.playerkit.player.volcengine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bytedance.playerkit.player.Player;
import com.bytedance.playerkit.player.PlayerEvent;
import com.bytedance.playerkit.player.PlayerException;
import com.bytedance.playerkit.player.event.InfoProgressUpdate;
import com.bytedance.playerkit.player.event.StateError;
import com.bytedance.playerkit.player.source.MediaSource;
import com.bytedance.playerkit.utils.event.Dispatcher;
import com.bytedance.playerkit.utils.event.Event;
import com.ss.ttvideoengine.TTVideoEngine;

public class VolcPlayer implements Player {
    private static final int IDLE = 0, PREPARING = 1, PREPARED = 2, STARTED = 3, PAUSED = 4, COMPLETED = 5,
            STOPPED = 6, ERROR = 7, RELEASED = 8;
    /** How often a started player tells its position, ms. */
    private static final long PROGRESS_INTERVAL = 500;

    /** Read as tTVideoEngine, and as ttVideoEngine through its getter. */
    public final TTVideoEngine tTVideoEngine = new TTVideoEngine();
    private final MediaSource source;
    private final Dispatcher dispatcher;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private int state = IDLE;
    private boolean startWhenPrepared;
    private boolean rendered;
    private boolean silent;
    /** ms; while started, the position at [startedAt]. */
    private long position;
    private long startedAt;
    private float speed = 1f;

    public VolcPlayer(MediaSource source, Dispatcher dispatcher) {
        this.source = source;
        this.dispatcher = dispatcher;
    }

    public MediaSource getDataSource() {
        return source;
    }

    public TTVideoEngine getTTVideoEngine() {
        return tTVideoEngine;
    }

    /** Prepares on the main looper's next turn; a source without a URL fails at once. */
    public void prepare() {
        if (state != IDLE) return;
        String url = source.getTracks().get(0).getUrl();
        if (url == null || url.isEmpty()) {
            state = ERROR;
            dispatch(new StateError(new PlayerException(PlayerException.CODE_SOURCE_URL_EMPTY,
                    "no url for " + source.getVid())));
            return;
        }
        state = PREPARING;
        dispatch(new Event(PlayerEvent.INFO_BUFFERING_START));
        handler.post(this::onPrepared);
    }

    private void onPrepared() {
        if (state != PREPARING) return;
        state = PREPARED;
        dispatch(new Event(PlayerEvent.INFO_BUFFERING_END));
        dispatch(new Event(PlayerEvent.INFO_CACHE_UPDATE));
        if (startWhenPrepared) start();
    }

    @Override
    public void start() {
        switch (state) {
            case IDLE:
                startWhenPrepared = true;
                prepare();
                return;
            case PREPARING:
                startWhenPrepared = true;
                return;
            case COMPLETED:
                position = 0;
                break;
            case PREPARED:
            case PAUSED:
                break;
            default:
                return;
        }
        state = STARTED;
        startedAt = SystemClock.uptimeMillis();
        dispatch(new Event(PlayerEvent.STATE_STARTED));
        if (!rendered) {
            rendered = true;
            dispatch(new Event(PlayerEvent.INFO_VIDEO_RENDERING_START));
        }
        schedule();
    }

    public void pause() {
        if (state == PREPARING) startWhenPrepared = false;
        if (state != STARTED) return;
        position = getCurrentPosition();
        state = PAUSED;
        handler.removeCallbacks(tick);
        dispatch(new Event(PlayerEvent.STATE_PAUSED));
    }

    @Override
    public void seekTo(long to) {
        long duration = getDuration();
        position = Math.max(0, duration > 0 ? Math.min(to, duration) : to);
        if (state == STARTED) {
            startedAt = SystemClock.uptimeMillis();
            schedule();
        } else if (state == COMPLETED && position < duration) {
            state = PAUSED;
        }
    }

    public void stop() {
        if (state < PREPARING || state > COMPLETED) return;
        position = getCurrentPosition();
        state = STOPPED;
        handler.removeCallbacks(tick);
        dispatch(new Event(PlayerEvent.STATE_STOPPED));
    }

    /** Releases the player; [notify] false tells no one (the player is handed over, not ended). */
    public void release(boolean notify) {
        if (state == RELEASED) return;
        silent = !notify;
        dispatch(new Event(PlayerEvent.ACTION_RELEASE));
        handler.removeCallbacksAndMessages(null);
        tTVideoEngine.release();
        state = RELEASED;
        dispatch(new Event(PlayerEvent.STATE_RELEASED));
    }

    @Override
    public long getCurrentPosition() {
        if (state != STARTED) return position;
        long now = position + (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
        long duration = getDuration();
        return duration > 0 ? Math.min(now, duration) : now;
    }

    @Override
    public long getDuration() {
        return source.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return state == STARTED;
    }

    @Override
    public boolean isInPlaybackState() {
        return state >= PREPARED && state <= COMPLETED;
    }

    @Override
    public boolean isCompleted() {
        return state == COMPLETED;
    }

    @Override
    public boolean isPaused() {
        return state == PAUSED;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public void setSpeed(float speed) {
        if (state == STARTED) {
            position = getCurrentPosition();
            startedAt = SystemClock.uptimeMillis();
        }
        this.speed = speed;
        if (state == STARTED) schedule();
    }

    @Override
    public Object getPlayerAdapter() {
        return this;
    }

    /** The next progress report: in [PROGRESS_INTERVAL], or at the end if that comes first. */
    private void schedule() {
        handler.removeCallbacks(tick);
        long delay = PROGRESS_INTERVAL;
        long duration = getDuration();
        if (duration > 0 && speed > 0) {
            delay = Math.min(delay, (long) Math.ceil((duration - getCurrentPosition()) / speed));
        }
        handler.postDelayed(tick, Math.max(0, delay));
    }

    private void tick() {
        if (state != STARTED) return;
        long now = getCurrentPosition();
        long duration = getDuration();
        dispatch(new InfoProgressUpdate(now, duration));
        if (duration > 0 && now >= duration) {
            position = duration;
            state = COMPLETED;
            dispatch(new Event(PlayerEvent.STATE_COMPLETED));
            return;
        }
        schedule();
    }

    private void dispatch(Event event) {
        if (!silent) dispatcher.dispatchEvent(event);
    }
}
