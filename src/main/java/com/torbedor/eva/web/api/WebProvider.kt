package com.torbedor.eva.web.api

import com.torbedor.router.api.insOrNull

private const val PATH = "/main/web/provider/"

/** The registered web services; throws IllegalStateException when there are none. */
fun webProvider(): IWebProvider =
    IWebProvider::class.insOrNull(PATH) ?: throw IllegalStateException("no IWebProvider at $PATH")
