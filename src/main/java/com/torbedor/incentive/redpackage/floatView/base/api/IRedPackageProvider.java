package com.torbedor.incentive.redpackage.floatView.base.api;

import android.content.Context;

import com.torbedor.incentive.redpackage.cash.CashTaskViewModel;
import com.torbedor.router.api.IProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * What the player module gives the incentive floats: their view models, today's watch time and
 * the saved cash. Java, as callers read {@code todayReadTime} and {@code videoStatusShowMenuValue}
 * as properties while the implementation overrides the getters.
 */
public interface IRedPackageProvider extends IProvider {
    /** The router path the implementation is registered under. */
    String PATH = "/main/feed/player/redPackage";

    /** The CashTaskViewModel of {@code context}'s activity (or of the top one); null when there is none. */
    CashTaskViewModel createCashTaskViewModel(Context context);

    /** Today's watch time, in ms. */
    long getTodayReadTime();

    /** 0 keeps the floats out of every orientation but portrait. */
    int getVideoStatusShowMenuValue();

    /** Starts the gold float's countdown. */
    void goldCutDownStart();

    /** Hands the saved cash (yuan, as text) to {@code complete}, or null when it can't be had. */
    void getSavedCashAmount(Function1<? super String, Unit> complete);
}
