package com.torbedor.web.business.bean

/**
 * The power-up configuration's resource strategy: the drama [play_id] that the recommend-play
 * popup offers, at most [pop_times] times a day.
 */
class Strategy {
    var pop_times: Int = 0
    var play_id: String? = null
}
