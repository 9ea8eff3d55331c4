package com.torbedor.eva.mine.constant

/** The agreements an H5 page is opened for; the incentive module's type under the mine package. */
typealias AgreementType = com.torbedor.incentive.redpackage.base.Constant.AgreementType
