package com.torbedor.app.net

import com.torbedor.stub.server.AppServer
import org.junit.rules.ExternalResource

/**
 * A fresh stand-in for the app's server (stubs/server) for each test, on a free localhost port,
 * with the app's host setting pointing at it: `@get:Rule val server = TestServer()`.
 */
class TestServer : ExternalResource() {
    private lateinit var server: AppServer

    val baseUrl: String get() = server.baseUrl

    override fun before() {
        server = AppServer().start()
        System.setProperty(HOST_PROPERTY, server.baseUrl)
    }

    override fun after() {
        server.close()
        System.clearProperty(HOST_PROPERTY)
    }
}
