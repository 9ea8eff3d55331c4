/*
 * Picks the request URL. A path goes to the mock host only when mocking is enabled, the host is
 * not empty and the path is in pathFilter; otherwise the URL is host plus path.
 */
package com.torbedor.base.utils

object NetMock {
    private const val MOCK_API_HOST = "https://mock-api.example"
    // 需要走 Mock 的路由
    private val pathFilter = HashSet<String>()

    /**
     * 接口Mock能力
     * 部分接口还未完成。对接的时候会很麻烦。这时候可以使用Mock一下。同时需要指定接口。来决定是否需要走Mock
     * @param rawPath  原始请求路由
     * @return 返回路由地址 + Path
     */
    fun tryDo(rawHost: String, rawPath: String): String {
        val defaultUrl = rawHost + rawPath
        if (!Env.enableMockNet()) return defaultUrl
        if (MOCK_API_HOST.isEmpty()) return defaultUrl
        if (!pathFilter.contains(rawPath)) return defaultUrl
        return MOCK_API_HOST + rawPath
    }
}
