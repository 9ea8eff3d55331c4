package com.torbedor.incentive.redpackage.floatView.coinTask.bean

/**
 * What a gold reward view shows: the amount and tips, the ad button's text, the line under it
 * ([rewardTips2], with a [countDown] in seconds before the ad opens by itself) and the ad position.
 */
class GoldRewardViewInfo {
    var rewardAmount: String? = null
    var rewardTips: String? = null
    var watchAdText: String? = null
    var rewardTips2: String? = null
    var adPosition: String? = null
    var countDown: Int = 0
}
