/*
 * Sends blocking HTTP GET and POST requests through Fuel, reducing each to a status code and text,
 * and picks the highest-resolution play link from a NewVideoInfo. Both request methods attach
 * parameters, turn header values into strings and read the whole response as a string. On failure
 * the text describes the request and response instead of holding a body, so callers should check
 * the code before using it.
 */
package com.quamevan.player.common.plugins

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result

class Utils {
    companion object {
        fun  get(url: String, parameters: List<Pair<String, Any?>>? = null, pairs: Map<String, Any?>? = null): Pair<Int, String> {
            // Null header values become empty strings, so such headers are still sent, with an
            // empty value.
            val (request, response, result) = url
                .httpGet(parameters)
                .header(pairs.orEmpty().mapValues { it.value ?: "" })
                .responseString()
            return when (result) {
                is Result.Failure -> {
                    Pair(response.statusCode, "request: $request\nresponse: $response")
                }
                is Result.Success -> {
                    val (data, error) = result
                    val code = response.statusCode
                    Pair(code, data!!)
                }
            }
        }

        /**
         * Same flow as get, but Fuel sends these parameters as a form body instead of a query
         * string.
         */
        fun  post(url: String, parameters: List<Pair<String, Any?>>? = null, pairs: Map<String, Any?>? = null): Pair<Int, String> {
            val (request, response, result) = url
                .httpPost(parameters)
                .header(pairs.orEmpty().mapValues { it.value ?: "" })
                .responseString()
            return when (result) {
                is Result.Failure -> {
                    Pair(response.statusCode, "request: $request\nresponse: $response")
                }
                is Result.Success -> {
                    val (data, error) = result
                    val code = response.statusCode
                    Pair(code, data!!)
                }
            }
        }

        /**
         * Of the results with a play link, the one whose quality names the highest resolution (the
         * number before "P"), the first on a tie, as its quality and first link; null when no
         * quality names one.
         */
        fun filterQuality(vi: NewVideoInfo): Pair<String, String> ? {
            // For a quality of "1080P" the regex yields 1080; a quality with no digits before "P",
            // such as the default label, yields null and is filtered out.
            val resolution = { r: VideoInfoResult -> Regex("(\\d+)P").find(r.quality)?.groupValues?.get(1)?.toInt() }
            val best = vi.result.filter { it.playlink.isNotEmpty() && resolution(it) != null }
                .maxByOrNull { resolution(it)!! } ?: return null
            return Pair(best.quality, best.playlink[0])
        }
    }
}
