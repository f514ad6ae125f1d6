/*
 * Fetches a page with OkHttp and returns its body, final URL and cookies in one map. get builds
 * the URL and headers through HttpUtil. It makes a new client per call with SSLSocketClient's
 * socket factory and hostname verifier, plus HttpUtil's network interceptor. It throws IOException
 * on any status outside 2xx.
 */
package com.quamevan.player.common.plugins.utils

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

object request {
    /**
     * GETs url, following redirects; "data" is the body, "url" the final URL and "cookie" the
     * Set-Cookie values.
     */
    fun get(url: String, params: Map<String, *>? = null, headers: Map<String, *>? = null): Map<String, Any> {
        val request = Request.Builder()
            .url(HttpUtil.getHttpUrl(url, params))
            .headers(HttpUtil.getHeaders(headers))
            .build()
        val client = OkHttpClient.Builder()
            .sslSocketFactory(
                SSLSocketClient.getSSLSocketFactory(),
                SSLSocketClient.getTrustManager()
            )
            .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
            .addNetworkInterceptor(HttpUtil.HttpUtilInterceptor()).build()
        // use closes the response once the map is built; string() has already read the whole body
        // by then.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return mapOf(
                "data" to response.body()!!.string(),
                "url" to response.request().url().toString(),
                "cookie" to response.headers("Set-Cookie")
            )
        }
    }
}
