package com.torbedor.incentive.redpackage.floatView.base.api;

import android.content.Context;

import com.torbedor.incentive.redpackage.cash.CashTaskViewModel;
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.CoinTaskViewModel;
import com.torbedor.incentive.redpackage.goldegg.viewmodel.GoldTaskViewModel;
import com.torbedor.incentive.redpackage.goldegg.viewmodel.VideoAgainAdViewModel;
import com.torbedor.router.api.IProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * What the player module gives the incentive floats: their view models, today's watch time, the
 * saved cash and its tracking of their pops. Java, as callers read {@code todayReadTime} and
 * {@code videoStatusShowMenuValue} as properties while the implementation overrides the getters,
 * and call {@code exposeEvent} in a short form too.
 */
public interface IRedPackageProvider extends IProvider {
    /** The router path the implementation is registered under. */
    String PATH = "/main/feed/player/redPackage";

    /** The CashTaskViewModel of {@code context}'s activity (or of the top one); null when there is none. */
    CashTaskViewModel createCashTaskViewModel(Context context);

    /** The activity-scoped view models of the coin, gold and video-again tasks, as for the cash task. */
    CoinTaskViewModel createCoinTaskViewModel(Context context);

    GoldTaskViewModel createGoldTaskViewModel(Context context);

    VideoAgainAdViewModel createVideoAgainAdViewModel(Context context);

    /** Today's watch time, in ms. */
    long getTodayReadTime();

    /** 0 keeps the floats out of every orientation but portrait. */
    int getVideoStatusShowMenuValue();

    /** Starts the gold float's countdown. */
    void goldCutDownStart();

    /** Keeps today's watch time (ms) when none is kept yet. */
    void setTodayReadTime(long duration);

    /** Shows (1) or hides (-1) the gold float of context's page. */
    void setGoldFloat(Context context, int status);

    /** Tracks the exposure of a float's pop of popType. */
    void exposePop(Context context, String popType);

    /** Tracks event of a pop window (windowName) with its position, content and shown amount. */
    void exposeEvent(Context context, String event, String position, String content, String windowName,
                     String showAccount, Boolean positionIsPage);

    default void exposeEvent(Context context, String event, String position, String content, String windowName,
                             String showAccount) {
        exposeEvent(context, event, position, content, windowName, showAccount, null);
    }

    default void exposeEvent(Context context, String event, String position, String content, String windowName) {
        exposeEvent(context, event, position, content, windowName, null, null);
    }

    /** Hands the saved cash (yuan, as text) to {@code complete}, or null when it can't be had. */
    void getSavedCashAmount(Function1<? super String, Unit> complete);
}
