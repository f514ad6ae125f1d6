package com.quamevan.player.common.plugins

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result

class Utils {
    companion object {
        fun  get(url: String, parameters: List<Pair<String, Any?>>? = null, pairs: Map<String, Any?>? = null): Pair<Int, String> {
            val (request, response, result) = url
                .httpGet(parameters)
                .header(pairs)
                .responseString()
            // On failure the second value is a description of the request and response, not the
            // body, so callers must check the code before using it as content.
            return when (result) {
                is Result.Failure -> {
                    Pair(response.httpStatusCode, "request: $request\nresponse: $response")
                }
                is Result.Success -> {
                    val (data, error) = result
                    val code = response.httpStatusCode
                    // Fuel's Result.Success always carries a value, so the assertion does not
                    // throw here.
                    Pair(code, data!!)
                }
            }
        }

        /**
         * Same contract as get: the call blocks until the response arrives, so keep it off the
         * main thread.
         */
        fun  post(url: String, parameters: List<Pair<String, Any?>>? = null, pairs: Map<String, Any?>? = null): Pair<Int, String> {
            val (request, response, result) = url
                .httpPost(parameters)
                .header(pairs)
                .responseString()
            return when (result) {
                is Result.Failure -> {
                    Pair(response.httpStatusCode, "request: $request\nresponse: $response")
                }
                is Result.Success -> {
                    val (data, error) = result
                    val code = response.httpStatusCode
                    Pair(code, data!!)
                }
            }
        }

        /**
         * Always returns null, so callers must handle the no-quality case.
         */
        fun filterQuality(vi: NewVideoInfo): Pair<String, String> ? {
            return null
        }
    }
}
