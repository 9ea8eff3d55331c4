/*
 * Top-level shortcuts to the Account singleton and its login flag.
 */
package com.torbedor.app.account.api

import com.torbedor.app.account.Account

fun account(): IAccount = Account

fun isLogin(account: IAccount): Boolean = account.isLogin()
