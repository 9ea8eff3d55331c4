package com.torbedor.router.annotation

/**
 * Router path of a provider class; read like @Route. The class must also be listed in
 * com.torbedor.router.api.routedClasses (Routes.kt).
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Provider(val path: String)
