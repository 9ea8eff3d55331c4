package com.torbedor.incentive.redpackage.floatView.coinTask.bean;

/**
 * The stored state of the gold task. Java, as callers name one flag both
 * {@code goldRewardViewShowing} and {@code isGoldRewardViewShowing}.
 */
public class GoldTaskData {
    /** Gold eggs left; above 0 the gold float shows instead of the coin float. */
    private int goldFloatRemainder;
    /** Coin circles an egg needs still ahead of it. */
    private int coinTotal;
    private boolean hasTask;
    /** A gold reward view of this task is on screen (kept in memory only). */
    private transient boolean goldRewardViewShowing;

    public GoldTaskData(int goldFloatRemainder, int coinTotal, boolean hasTask) {
        this.goldFloatRemainder = goldFloatRemainder;
        this.coinTotal = coinTotal;
        this.hasTask = hasTask;
    }

    public int getGoldFloatRemainder() {
        return goldFloatRemainder;
    }

    public int getCoinTotal() {
        return coinTotal;
    }

    public boolean getHasTask() {
        return hasTask;
    }

    public void setHasTask(boolean hasTask) {
        this.hasTask = hasTask;
    }

    public boolean getGoldRewardViewShowing() {
        return goldRewardViewShowing;
    }

    public boolean isGoldRewardViewShowing() {
        return goldRewardViewShowing;
    }

    public void setGoldRewardViewShowing(boolean showing) {
        goldRewardViewShowing = showing;
    }
}
