package com.torbedor.router.annotation

/**
 * Router path of a provider or fragment class. The class must also be listed in
 * com.torbedor.router.api.routedClasses (Routes.kt); the annotation alone registers nothing.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Route(val path: String)
