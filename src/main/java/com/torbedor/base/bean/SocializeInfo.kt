package com.torbedor.base.bean

/**
 * Author's social links; the app keeps it as it comes and reads none of its fields.
 */
class SocializeInfo
