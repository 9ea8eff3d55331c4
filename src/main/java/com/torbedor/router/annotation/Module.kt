package com.torbedor.router.annotation

/**
 * Name of the module a class belongs to ("eva", "mine", "feed"). The router does not read it.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Module(val value: String)
