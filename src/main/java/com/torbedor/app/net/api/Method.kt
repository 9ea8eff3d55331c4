/*
 * The two HTTP methods a request can use; HttpRequest defaults to GET.
 */
package com.torbedor.app.net.api

enum class Method { GET, POST }
