package com.torbedor.app.shortvideo;

import android.app.Application;
import android.content.Context;

import com.tencent.mmkv.MMKV;
import com.torbedor.app.shortvideo.init.AppInitializer;
import com.torbedor.eva.main.impl.config.UserConfig;
import com.torbedor.eva.mine.APP;
import com.torbedor.utils.ContextUtils;
import com.torbedor.utils.livedatabus.LiveDataBus;

/**
 * The app's Application: at its start it sets up what every screen needs (the context, the
 * stores, the module applications) and, once privacy is agreed, the services that wait for it.
 * Java, as callers write both {@code EvaApplication.isColdLaunch = false} and
 * {@code EvaApplication.setColdLaunch(true)}.
 */
public class EvaApplication extends Application {
    private static Application instance;
    private static long applicationAttachTime;
    private static long applicationOnCreateTime;

    /** From the application's start until the first MainActivity has done its cold-launch work. */
    public static boolean isColdLaunch;

    /** The short-drama SDK failed to start (set by AppInitializer). */
    public static volatile boolean douyinInitFail = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        applicationAttachTime = System.currentTimeMillis();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isColdLaunch = true;
        ContextUtils.init(this);
        MMKV.initialize(this);
        // the modules' applications, on this app's context
        APP mine = new APP();
        mine.attach(this);
        mine.onCreate();
        if (UserConfig.INSTANCE.isPrivacyAgreed()) {
            AppInitializer.INSTANCE.initAfterPrivacyAgreed(this);
        }
        applicationOnCreateTime = System.currentTimeMillis();
    }

    public static Application getInstance() {
        return instance;
    }

    public static long getApplicationAttachTime() {
        return applicationAttachTime;
    }

    public static long getApplicationOnCreateTime() {
        return applicationOnCreateTime;
    }

    public static void setColdLaunch(boolean coldLaunch) {
        isColdLaunch = coldLaunch;
    }

    public static boolean isDouyinInitFail() {
        return douyinInitFail;
    }

    /** The video SDK is ready (its sticky start signal was posted). */
    public static boolean isVodInit() {
        return Boolean.TRUE.equals(LiveDataBus.get().with("init_voc_sdk").getValue());
    }
}
