package com.torbedor.eva.mine

import com.torbedor.router.annotation.Provider
import com.torbedor.router.api.IProvider

/**
 * Empty IProvider registered with the router under the path "/eva/provider".
 */
@Provider(path = "/eva/provider")
class PluginProvider : IProvider
