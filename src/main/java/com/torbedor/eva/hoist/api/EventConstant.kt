/*
 * String constants that match the three string parameters of IHoistProvider.sendEvent: task names,
 * result values and error message texts.
 */
package com.torbedor.eva.hoist.api

/**
 * Every task name is the lowercase form of its constant name and shares the task_toufang_ prefix.
 */
const val TASK_TOUFANG_TOUFANGSTART = "task_toufang_toufangstart"
const val TASK_TOUFANG_EXIT = "task_toufang_exit"
const val TASK_TOUFANG_CRASH = "task_toufang_crash"
const val TASK_TOUFANG_GETPLAY = "task_toufang_getplay"
const val TASK_TOUFANG_STARTPLAY = "task_toufang_startplay"
const val TASK_TOUFANG_OPENPLAY = "task_toufang_openplay"
const val TASK_TOUFANG_FISTFRAMEPLAY = "task_toufang_fistframeplay"
const val TASK_TOUFANG_BACKGROUND = "task_toufang_background"
const val TASK_TOUFANG_FOREGROUND = "task_toufang_foreground"

// 埋点
const val REQUEST_RESULT_FAIL = "fail"
/**
 * Only these two result values are defined, so requestResult is either fail or success.
 */
const val REQUEST_RESULT_SUCCESS = "success"

/**
 * The message texts are Chinese strings, passed as the errMsg argument.
 */
const val ERR_MSG_DUPLICATE_REQUEST = "已调起数据"
const val ERR_MSG_IS_SHORT_PLAY_PAGE = "当前页面已经是短剧"
const val ERR_MSG_HAS_PLAY_FIRST_FRAME = "当前页面已经播放第一帧"

/**
 * The blank line splits these message texts from the three above.
 */
const val ERR_MSG_INVALID_DATA = "投放数据返回不合规"
const val ERR_MSG_NETWORK_API_ERROR = "投放接口异常"
const val ERR_MSG_ROUTER_STATE_ERROR = "路由跳转异常"
const val ERR_MSG_PLUGIN_STATE_ERROR = "插件跳转异常"
const val ERR_MSG_NOT_MAIN_PAGE = "当前页面不是首页"
const val ERR_MSG_NO_ACTIVE_PAGE = "当前无活跃页面"
