package com.torbedor.incentive.redpackage.floatView.base.api

import com.torbedor.router.api.insOrNull

/** The provider registered at [IRedPackageProvider.PATH], or null when there is none. */
fun redPackageProviderOrNull(): IRedPackageProvider? = IRedPackageProvider::class.insOrNull(IRedPackageProvider.PATH)

/** The registered provider; throws IllegalStateException when there is none. */
fun redPackageProvider(): IRedPackageProvider =
    redPackageProviderOrNull() ?: throw IllegalStateException("no IRedPackageProvider at ${IRedPackageProvider.PATH}")
