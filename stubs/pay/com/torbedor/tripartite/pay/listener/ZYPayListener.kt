// Stand-in for the billing SDK's pay listener (com.torbedor.tripartite.pay.listener.ZYPayListener):
// the interface the app's pay page reports to. No payment service is rebuilt and nothing here
// calls it, so a purchase stays unpaid unless a test calls onSucceed itself.
package com.torbedor.tripartite.pay.listener

import com.torbedor.tripartite.base.bean.ZYPlatformMedia

interface ZYPayListener {
    fun onSucceed(platformMedia: ZYPlatformMedia?, chargeType: String?)
    fun onError(platformMedia: ZYPlatformMedia?, code: String?, msg: String?)
    fun onAutoBuyClick(isAutoBuy: Boolean)
    fun onBuyBookSucceed(bookId: String?)
}
