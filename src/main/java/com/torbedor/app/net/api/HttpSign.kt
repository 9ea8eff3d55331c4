/*
 * Request signing's input (algorithm, text, timestamp) and output (sign, ver, sec).
 */
package com.torbedor.app.net.api

class HttpSignOptions(val alg: String, val text: String, val timestamp: String)

class HttpSignResult(val sign: String, val ver: String, val sec: String)
