/*
 * Sends blocking HTTP requests through OkHttp and returns each response body as a String, plus a
 * few query-string helpers. Every request method builds a new OkHttpClient for its one call. The
 * internal helpers turn the caller's maps into Headers, a query-string HttpUrl, or a form or JSON
 * body. Every method except getLocation throws IOException when the status is not 2xx. execute()
 * blocks the calling thread, and every client except uploadFile's adds HttpUtilInterceptor as a
 * network interceptor.
 */
package com.quamevan.player.common.plugins.utils

import android.util.Log
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.Version
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

object HttpUtil {
    private const val TAG = "HttpUtil"

    fun getStackTraceString(tr: Throwable): String {
        return Log.getStackTraceString(tr)
    }

    fun queryFromParameters(params: Map<String, *>): String {
        // Keys are sorted in natural String order and values are not URL-encoded, so {b=2, a=1}
        // gives "a=1&b=2".
        return params.toSortedMap().map { "${it.key}=${it.value}" }.joinToString("&")
    }

    fun queryFromParametersNoSort(params: Map<String, *>): String {
        // Keeps the map's own iteration order, so a LinkedHashMap holding b=2 and then a=1 gives
        // "b=2&a=1".
        return params.map { "${it.key}=${it.value}" }.joinToString("&")
    }

    fun parseQs(qs: String): Map<String, String> {
        val qsMap = mutableMapOf<String, String>()
        qs.split("&").forEach {
            // Empty pieces, such as the one "a=1&&b" makes, are skipped, and nothing is
            // URL-decoded.
            if (it.isEmpty()) return@forEach
            // limit = 2 keeps any further "=" in the value: "t=x=y" maps t to "x=y", and a bare
            // "b" maps b to "". A repeated key keeps its last value.
            val kv = it.split("=", limit = 2)
            val k = kv[0]
            val v = kv.getOrElse(1) { "" }
            qsMap[k] = v
        }
        return qsMap
    }

    internal fun getHeaders(headers: Map<String, *>?): Headers {
        return Headers.Builder().apply {
            headers?.forEach {
                set(it.key, it.value.toString())
            }
        }.build()
    }

    internal fun getHttpUrl(url: String, params: Map<String, *>?): HttpUrl {
        // HttpUrl.parse returns null for a malformed or non-http(s) URL, so the !! throws
        // NullPointerException before any request is made.
        return HttpUrl.parse(url)!!.run {
            newBuilder().apply {
                //QS参数
                params?.forEach {
                    // Encodes the pair and appends it after any query already present in url.
                    addQueryParameter(it.key, it.value.toString())
                }
            }.build()
        }
    }

    private fun getFormBody(params: Map<String, *>?): FormBody {
        return FormBody.Builder().apply {
            // FormBody URL-encodes each field. post uses this body whenever the Content-Type is
            // not JSON.
            params?.forEach {
                add(it.key, it.value.toString())
            }
        }.build()
    }

    private fun getJsonBody(params: Map<String, *>?): RequestBody {
        // Sends the map as one JSON object, and null params give "{}".
        return FormBody.create(
            MediaType.parse("application/json"),
            JSONObject(params.orEmpty()).toString()
        )
    }


    fun get(url: String, params: Map<String, *>? = null, headers: Map<String, *>? = null): String {

        val request = Request.Builder()
            .url(getHttpUrl(url, params))
            .headers(getHeaders(headers))
            .build()

        val client = OkHttpClient.Builder()
            .sslSocketFactory(
                SSLSocketClient.getSSLSocketFactory(),
                SSLSocketClient.getTrustManager()
            )
            .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
            .addNetworkInterceptor(HttpUtilInterceptor()).build()
        // use() closes the response on every path. The message carries the response's toString,
        // and body() is force-unwrapped.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return response.body()!!.string()
        }
    }

    /**
     * Returns the body and every Set-Cookie value in header order. Unlike get, it uses OkHttp's
     * default TLS settings.
     */
    fun getWithCookie(
        url: String,
        params: Map<String, *>? = null,
        headers: Map<String, *>? = null
    ): Pair<String, List<String>> {
        val request = Request.Builder()
            .url(getHttpUrl(url, params))
            .headers(getHeaders(headers))
            .build()

        val client = OkHttpClient.Builder()
            .addNetworkInterceptor(HttpUtilInterceptor()).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return Pair(response.body()!!.string(), response.headers("set-cookie"))
        }
    }

    fun getLocation(
        url: String,
        params: Map<String, *>? = null,
        headers: Map<String, *>? = null
    ): Pair<Boolean, String> {
        val request = Request.Builder()
            .url(getHttpUrl(url, params))
            .headers(getHeaders(headers))
            .build()

        // Redirects are turned off so that the 3xx response itself reaches the code below instead
        // of being followed.
        val client = OkHttpClient.Builder()
            .addNetworkInterceptor(HttpUtilInterceptor())
            .followRedirects(false)
            .followSslRedirects(false).build()
        client.newCall(request).execute().use { response ->
            if (response.isRedirect) {
                return Pair(true, response.header("Location")!!)
            } else {
                return Pair(false, response.body()!!.string())
            }
        }
    }

    fun post(url: String, params: Map<String, *>? = null, headers: Map<String, *>? = null): String {
        val requestBody: RequestBody
        var contentType: String? = null
        // Matches the header name case-insensitively. If several keys match, the last one in
        // iteration order wins.
        headers?.forEach {
            if (it.key.lowercase() == "content-type") {
                contentType = it.value.toString()
            }
        }
        if (contentType != null) {
            // contains() lets values such as "application/json; charset=utf-8" still select the
            // JSON body.
            if (contentType!!.contains("application/json"))
                requestBody = getJsonBody(params)
            else
                requestBody = getFormBody(params)
        } else {
            requestBody = getFormBody(params)
        }
        // The URL is used as given. params go only into the body, never into the query string.
        val request = Request.Builder()
            .url(url)
            .headers(getHeaders(headers))
            .post(requestBody)
            .build()

        val client = OkHttpClient.Builder()
            .addNetworkInterceptor(HttpUtilInterceptor())
            .sslSocketFactory(
                SSLSocketClient.getSSLSocketFactory(),
                SSLSocketClient.getTrustManager()
            )
            .hostnameVerifier(SSLSocketClient.getHostnameVerifier()).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return response.body()!!.string()
        }
    }

    fun postString(url: String, params: String, headers: Map<String, *>? = null): String {
        val request = Request.Builder()
            .url(url)
            .headers(getHeaders(headers))
            .post(
                RequestBody.create(
                    null, params
                )
            )
            .build()

        val client = OkHttpClient.Builder()
            .addNetworkInterceptor(HttpUtilInterceptor())
            .sslSocketFactory(
                SSLSocketClient.getSSLSocketFactory(),
                SSLSocketClient.getTrustManager()
            )
            .hostnameVerifier(SSLSocketClient.getHostnameVerifier()).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return response.body()!!.string()
        }
    }

    fun uploadFile(url: String, filePath: String, headers: Map<String, *>? = null): String {
        val file = File(filePath)
        // Adds one part named "file" that carries the file's own name. The file is read only when
        // the request is written, so a missing file fails inside execute() with an IOException.
        val requestBody: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", file.name,
                RequestBody.create(null, file)
            )
            .build()
        val request: Request = Request.Builder()
            .url(url)
            .headers(getHeaders(headers))
            .post(requestBody)
            .build()
        // Sets connect and write limits of 30 seconds and leaves the read timeout at OkHttp's
        // default. No interceptor is added, so OkHttp's own User-Agent is sent.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return response.body()!!.string()
        }
    }

    // Replaces a missing or OkHttp default User-Agent with a desktop browser one
    class HttpUtilInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val userAgent = originalRequest.header("User-Agent")
            // As a network interceptor this runs after OkHttp has filled in a missing User-Agent
            // with Version.userAgent(). Comparing against that value is how a header the caller
            // never set is detected.
            return if (userAgent != null && userAgent != Version.userAgent()) {
                chain.proceed(originalRequest)
            } else {
                val request = originalRequest.newBuilder()
                    .header(
                        "User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.131 Safari/537.36"
                    )
                    .build()
                chain.proceed(request)
            }
        }
    }
}
