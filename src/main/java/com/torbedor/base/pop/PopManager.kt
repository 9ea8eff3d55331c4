package com.torbedor.base.pop

/**
 * The launch pops' state: whether the main page is up, which pops are showing, and which launch
 * flows are done. DialogPriorityManager reads and writes the showing flags as properties, other
 * callers through is/set functions: each such flag is a @JvmField beside its functions, so the two
 * forms don't clash on the JVM.
 */
object PopManager {
    @JvmField
    @Volatile
    var isSmallAmountNotifyShowing = false

    @JvmField
    @Volatile
    var isWishListPopShowing = false

    @JvmField
    @Volatile
    var isNewUserTaskPopShowing = false

    /** The main page has shown (after the splash); no launch pop comes before it. */
    @Volatile
    var hasShowMainPage = false

    @Volatile
    private var softUpdatePopDone = false

    @Volatile
    private var newUserTaskPopDone = false

    @Volatile
    private var smallAmountNotifyDone = false

    fun isSmallAmountNotifyShowing(): Boolean = isSmallAmountNotifyShowing

    fun setSmallAmountNotifyShowing(showing: Boolean) {
        isSmallAmountNotifyShowing = showing
    }

    fun setWishListPopShowing(showing: Boolean) {
        isWishListPopShowing = showing
    }

    fun setNewUserTaskPopShowing(showing: Boolean) {
        isNewUserTaskPopShowing = showing
    }

    /** The launch update check is over, with or without a pop: the new-user task may come next. */
    fun isSoftUpdatePopDone(): Boolean = softUpdatePopDone

    fun setSoftUpdatePopDone(done: Boolean) {
        softUpdatePopDone = done
    }

    fun setNewUserTaskPopDone(done: Boolean) {
        newUserTaskPopDone = done
    }

    /** Every small-amount reward has been claimed: that notification has nothing more to show. */
    fun setSmallAmountNotifyDone(done: Boolean) {
        smallAmountNotifyDone = done
    }

    /** The update pop waits for the main page. */
    fun canShowSoftUpdatePop(): Boolean = hasShowMainPage

    fun canShowSmallAmountNotify(): Boolean = hasShowMainPage && !smallAmountNotifyDone

    /** One wish list at a time, and never over the new-user task pop. */
    fun canShowWishListDialog(): Boolean = !isWishListPopShowing && !isNewUserTaskPopShowing
}
