package com.torbedor.base.bean

/** The user's wallet; [smallAccountAmount] is the saved cash in fen. */
class VirtualAccountBean(var smallAccountAmount: Long = 0)
