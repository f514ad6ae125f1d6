/*
 * Checks HttpUtil, Util and Utils against SiteDouble, which answers requests matching a key
 * registered with on and records what was sent. Each test registers bodies, makes the call, then
 * reads the recorded request back with site.request or body. It then compares the URL, headers or
 * body that went out.
 */
package com.quamevan.player

import com.quamevan.player.common.plugins.Utils
import com.quamevan.player.common.plugins.utils.HttpUtil
import com.quamevan.player.common.plugins.utils.Util
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

/**
 * The HTTP helpers that the extractors share, against the site double.
 */
@RunWith(RobolectricTestRunner::class)
class HttpUtilTest {
    @get:Rule
    val site = SiteDouble()

    /**
     * The body of the request recorded for key, as UTF-8 text; the post test reads it after each
     * post to compare that post's body.
     */
    private fun body(key: String) = site.request(key).second.body.readUtf8()

    @Test
    fun getSendsParametersAndHeadersAndFailsOnAnErrorStatus() {
        site.on("site.example/a", "page")
        assertEquals("page", HttpUtil.get("https://site.example/a", mapOf("q" to "1 2"), mapOf("X-Key" to "v")))
        val (url, request) = site.request("site.example/a")
        // The space in "1 2" goes out as %20 in the query, not as +.
        assertEquals("https://site.example/a?q=1%202", url)
        assertEquals("v", request.getHeader("X-Key"))
        // HttpUtil adds a desktop browser User-Agent; only its prefix is checked.
        assertTrue(request.getHeader("User-Agent")!!.startsWith("Mozilla/5.0 (Macintosh"))
        // Nothing is registered for /none, so the double answers with an error status and get
        // throws IOException.
        assertThrows(IOException::class.java) { HttpUtil.get("https://site.example/none") }
    }

    @Test
    fun postSendsAFormJsonOrTheStringAsGiven() {
        site.on("site.example/p", "done")
        assertEquals("done", HttpUtil.post("https://site.example/p", mapOf("a" to 1)))
        // A map posted with no Content-Type goes as a form, a=1.
        assertEquals("a=1", body("/p"))
        HttpUtil.post("https://site.example/p", mapOf("a" to 1), mapOf("Content-Type" to "application/json"))
        // With Content-Type application/json the same map goes as a JSON object.
        assertEquals("""{"a":1}""", body("/p"))
        HttpUtil.postString("https://site.example/p", "a b")
        // postString sends the string as given, space included.
        assertEquals("a b", body("/p"))
    }

    @Test
    fun uploadFileSendsTheFileAsAFormPart() {
        site.on("site.example/u", "stored")
        val file = File.createTempFile("clip", ".txt").apply { writeText("frames"); deleteOnExit() }
        assertEquals("stored", HttpUtil.uploadFile("http://site.example/u", file.path))
        val sent = body("/u")
        // The multipart body carries the file's name in its part header and the file's text.
        assertTrue("filename=\"${file.name}\"" in sent && "frames" in sent)
    }

    @Test
    fun redirectAndCookieClientsTrustTheSystemStore() {
        // The 302 is registered as a whole MockResponse so that its Location header reaches
        // getLocation.
        site.on("site.example/r", MockResponse().setResponseCode(302).addHeader("Location", "https://cdn.example/v.m3u8"))
        site.on("site.example/s", "page", "Set-Cookie: a=1; path=/", "Set-Cookie: b=2")
        // getLocation gives true and the Location for a redirect, and false and the body
        // otherwise.
        assertEquals(Pair(true, "https://cdn.example/v.m3u8"), HttpUtil.getLocation("https://site.example/r"))
        assertEquals(Pair(false, "page"), HttpUtil.getLocation("https://site.example/s"))
        // getWithCookie keeps each Set-Cookie value whole, attributes included, in the order sent.
        assertEquals(Pair("page", listOf("a=1; path=/", "b=2")), HttpUtil.getWithCookie("https://site.example/s"))
    }

    @Test
    fun fuelHelpersReturnTheStatusWithTheBody() {
        site.on("site.example/f", "fuel")
        // Utils' get takes parameters as pairs and returns the status code with the body.
        assertEquals(Pair(200, "fuel"), Utils.get("http://site.example/f", listOf("x" to 1), mapOf("X-Key" to "v")))
        assertEquals("v", site.request("/f").second.getHeader("X-Key"))
        assertEquals(Pair(200, "fuel"), Utils.post("http://site.example/f", listOf("x" to 1)))
        assertEquals("x=1", body("/f"))
        // An unregistered path gives its 404 as the status rather than throwing.
        assertEquals(404, Utils.get("http://site.example/none").first)
    }

    @Test
    fun parseQsKeepsWholeValuesAndKeysWithoutOne() {
        // Only the first = splits a pair, so a=1=2 keeps 1=2; a key with no = maps to an empty
        // value.
        assertEquals(mapOf("a" to "1=2", "b" to ""), HttpUtil.parseQs("a=1=2&b"))
        // An empty query gives a map with no entries.
        assertEquals(emptyMap<String, String>(), HttpUtil.parseQs(""))
    }

    @Test
    fun getSubM3u8ResolvesTheFirstVariantPlaylist() {
        // Of the two variant lines, the first, hd/index.m3u8, is the one expected back.
        site.on("site.example/v/rel.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhd/index.m3u8\nsd/index.m3u8\n")
        site.on("/v/abs.m3u8", "#EXTM3U\n/live/index.m3u8\n")
        site.on("site.example/v/full.m3u8", "#EXTM3U\nhttps://cdn.example/hd.m3u8\n")
        // The relative line resolves against the playlist's directory and drops its ?t=1 query.
        assertEquals("https://site.example/v/hd/index.m3u8", Util.getSubM3u8("https://site.example/v/rel.m3u8?t=1"))
        // A line starting with / resolves against the host and keeps port 8443.
        assertEquals("https://site.example:8443/live/index.m3u8", Util.getSubM3u8("https://site.example:8443/v/abs.m3u8"))
        // An absolute URL in the playlist comes back as it is.
        assertEquals("https://cdn.example/hd.m3u8", Util.getSubM3u8("https://site.example/v/full.m3u8"))
        // An unregistered playlist gives back the URL it was given.
        assertEquals("https://site.example/none.m3u8", Util.getSubM3u8("https://site.example/none.m3u8"))
    }
}
