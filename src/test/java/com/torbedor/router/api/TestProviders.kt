package com.torbedor.router.api

/**
 * For tests: the router hands out [provider] at [path] until [removeTestProvider], as if it were
 * on the route list; it stands in for a module that is not in the build, or for the routed one.
 */
fun putTestProvider(path: String, provider: Any) {
    displaced.putIfAbsent(path, routeTable()[path] to providers()[path])
    routeTable()[path] = provider.javaClass
    providers()[path] = provider
}

/** Ends [putTestProvider]: the path goes back to what the route list gave it, if anything. */
fun removeTestProvider(path: String) {
    val (route, provider) = displaced.remove(path) ?: (null to null)
    if (route == null) routeTable().remove(path) else routeTable()[path] = route
    if (provider == null) providers().remove(path) else providers()[path] = provider
}

private val displaced = HashMap<String, Pair<Class<*>?, Any?>>()

@Suppress("UNCHECKED_CAST")
private fun routeTable() = (routerField("table\$delegate") as Lazy<MutableMap<String, Class<*>>>).value

@Suppress("UNCHECKED_CAST")
private fun providers() = routerField("providers") as MutableMap<String, Any>

private fun routerField(name: String): Any =
    Router::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Router.getInstance())!!
