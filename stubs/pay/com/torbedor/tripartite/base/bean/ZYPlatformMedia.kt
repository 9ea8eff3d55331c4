// Stand-in for the billing/sign-in SDK's platform type (com.torbedor.tripartite.base.bean.ZYPlatformMedia):
// a type only; the app passes it through ZYPayListener and never reads it.
package com.torbedor.tripartite.base.bean

class ZYPlatformMedia
