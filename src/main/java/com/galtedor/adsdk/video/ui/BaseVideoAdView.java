/*
 * Declares an abstract FrameLayout for video ad playback. Subclasses build the view, attach a
 * VideoPlayer and listeners, and provide play, pause, mute and visibility controls. The only
 * concrete code is the constructor, which calls initView before any subclass constructor body
 * runs.
 */
package com.galtedor.adsdk.video.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galtedor.adsdk.video.AdInfo;
import com.galtedor.adsdk.video.MediaPlayListener;
import com.galtedor.adsdk.video.PlayButtonListener;
import com.galtedor.adsdk.video.VideoPlayer;

public abstract class BaseVideoAdView extends FrameLayout {
    /**
     * This is the only constructor, so every subclass must call it with a context, attributes and
     * default style.
     */
    public BaseVideoAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Subclasses build their layout here, during construction
        this.initView(context);
    }

    public abstract void setPlayButtonListener(PlayButtonListener listener);

    public abstract void setVideoPlayer(VideoPlayer vp);

    public abstract VideoPlayer getVideoPlayer();

    public abstract void setMediaPlayListener(MediaPlayListener playListener);

    /**
     * Runs inside the superclass constructor, before subclass field initializers. A field that has
     * an explicit initializer is reassigned after this method returns, overwriting anything set
     * here.
     */
    public abstract void initView(Context context);

    public abstract void setReadPlay(int cp);

    public abstract void pause();

    public abstract void play();

    public abstract AdInfo getInfo();

    public abstract void setSoundVisible(int visible);

    public abstract void setAutoPauseVisible(boolean visible);

    public abstract void setMuteTimeVisible(int visible);

    public abstract void setMute(boolean isMute);

    public abstract boolean isPlaying();

    public abstract void setPlayState(int state);
}
