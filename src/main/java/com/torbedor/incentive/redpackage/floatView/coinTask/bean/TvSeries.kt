/*
 * Holds a series id, name and cover URL as mutable properties.
 */
package com.torbedor.incentive.redpackage.floatView.coinTask.bean

data class TvSeries(var id: String = "",
                    var name: String = "",
                    var cover_url: String = "")
