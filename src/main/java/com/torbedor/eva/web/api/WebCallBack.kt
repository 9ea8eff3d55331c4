package com.torbedor.eva.web.api

/**
 * A page's listener for the result of an app action it asked for (registered by type, e.g.
 * "weiXinAuthor", "requestMerchantTransfer").
 */
interface WebCallBack {
    /** [status]: 1 success, 2 cancelled, 3 failed. */
    fun onAuthorCallback(type: String, status: Int, data: HashMap<String, String>)
}
