package com.torbedor.incentive.redpackage.floatView.coinTask.bean

/**
 * A gift of a task stage (the server sends its type and amount; nothing reads them yet).
 */
class GiftInfo
