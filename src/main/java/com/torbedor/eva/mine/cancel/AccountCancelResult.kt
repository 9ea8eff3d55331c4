package com.torbedor.eva.mine.cancel

/** The server's answer to a deregistration (nothing in it is read). */
class AccountCancelResult
