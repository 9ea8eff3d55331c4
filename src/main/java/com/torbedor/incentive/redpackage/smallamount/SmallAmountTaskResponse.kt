package com.torbedor.incentive.redpackage.smallamount

/**
 * 小额红包任务列表响应
 */
data class SmallAmountTaskResponse(
    val code: Int = 0,
    
    val body: List<SmallAmountTask>? = null
)
