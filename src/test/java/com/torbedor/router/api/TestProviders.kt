package com.torbedor.router.api

/**
 * For tests: the router hands out [provider] at [path] until [removeTestProvider], as if it were
 * on the route list; it stands in for a module that is not in the build.
 */
fun putTestProvider(path: String, provider: Any) {
    routeTable()[path] = provider.javaClass
    providers()[path] = provider
}

fun removeTestProvider(path: String) {
    routeTable().remove(path)
    providers().remove(path)
}

@Suppress("UNCHECKED_CAST")
private fun routeTable() = (routerField("table\$delegate") as Lazy<MutableMap<String, Class<*>>>).value

@Suppress("UNCHECKED_CAST")
private fun providers() = routerField("providers") as MutableMap<String, Any>

private fun routerField(name: String): Any =
    Router::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Router.getInstance())!!
