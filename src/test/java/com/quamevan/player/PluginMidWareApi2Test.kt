/*
 * Tests PluginMidWareApi2 by sending string commands through doSomeThing under Robolectric and
 * checking what each answers. The commands covered are parsing, quality choice, per-source
 * headers, source support and order, player type, error text, VIP flag, app init and version code.
 * The header checks follow a filterQuality call in the same test.
 */
package com.quamevan.player

import android.app.Activity
import com.quamevan.player.common.plugins.NewVideoInfo
import com.quamevan.player.common.plugins.PluginMidWare
import com.quamevan.player.common.plugins.PluginMidWareApi2
import com.quamevan.player.common.plugins.Utils
import com.quamevan.player.common.plugins.VideoInfo
import com.quamevan.player.common.plugins.VideoInfoResult
import com.quamevan.player.common.plugins.extractor.VideoCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The host's questions to PluginMidWareApi2 through doSomeThing and its other calls.
 */
@RunWith(RobolectricTestRunner::class)
class PluginMidWareApi2Test {
    /**
     * JUnit builds a new test instance for each test, so every test starts with a fresh plugin.
     */
    private val plugin = PluginMidWareApi2()

    /**
     * Casts the answer to a map, so a non-map answer fails the test with a ClassCastException.
     */
    private fun headers(source: String) = plugin.doSomeThing("headers", source) as Map<*, *>

    @Test
    fun parserCommandsAreRefusedByTheVersionAndSignatureCheck() {
        // Both the old and the new parser command, given the same URL, must return the
        // MOBILE_WRONG_VERSION code and its error text.
        val old = plugin.doSomeThing("parser", "https://www.mgtv.com/b/1/2.html", "芒果") as NewVideoInfo
        val new = plugin.doSomeThing("parserNew", "https://www.mgtv.com/b/1/2.html", "芒果") as VideoInfo
        for ((code, error) in listOf(old.code to old.error, new.code to new.error)) {
            assertEquals(VideoCode.MOBILE_WRONG_VERSION, code)
            assertEquals(VideoCode.errorString(VideoCode.MOBILE_WRONG_VERSION), error)
        }
    }

    @Test
    fun filterQualityPicksTheHighestResolutionAndServesItsHeaders() {
        // Only this result has a cookie, so the header checks below depend on it being the one
        // filterQuality picks.
        val high = VideoInfoResult(arrayListOf("https://cdn.example/1080.m3u8"), quality = "蓝光 1080P")
        high.headers["Cookie"] = "k=v"
        val info = VideoInfo(result = mutableListOf(
            VideoInfoResult(quality = "超清 2160P"),
            VideoInfoResult(arrayListOf("https://cdn.example/480.m3u8"), quality = "标清 480P"),
            high,
            VideoInfoResult(arrayListOf("https://cdn.example/60.m3u8"), quality = "蓝光 1080P60")
        ))
        // The 2160P entry has no link and is passed over, 480P is lower, and 1080P is chosen over
        // 1080P60.
        assertEquals(Pair("蓝光 1080P", "https://cdn.example/1080.m3u8"), plugin.doSomeThing("filterQuality", info.getNewVideoInfo()))
        // The header value begins with a space.
        for (source in listOf("4480影院", "芒果")) assertEquals(" k=v", headers(source)["Cookie"])
        assertEquals(" http://www.bilibili.com/", headers("哔哩哔哩")["Referer"])
    }

    @Test
    fun filterQualityFallsBackToTheFirstLinkWhereNoQualityNamesAResolution() {
        val info = VideoInfo(result = mutableListOf(VideoInfoResult(arrayListOf("https://cdn.example/a.m3u8")))).getNewVideoInfo()
        // Utils.filterQuality returns null when no quality names a resolution, while the command
        // falls back to "默认" and the first link.
        assertNull(Utils.filterQuality(info))
        assertEquals(Pair("默认", "https://cdn.example/a.m3u8"), plugin.doSomeThing("filterQuality", info))
    }

    @Test
    fun originOrderKeepsItsTiersAndBoundsTheSupportedSources() {
        // The first two entries have a fixed order, and each later tier is checked as a set.
        val order = plugin.originOrder.toList()
        assertEquals(listOf("芒果", "哔哩哔哩"), order.take(2))
        assertEquals(setOf("袋熊视频", "小小视频", "4480影院", "影迷视频", "优酷", "神马视频"), order.subList(2, 8).toSet())
        assertEquals(setOf("电影港", "电影天堂", "麻辣视频", "风驰视频"), order.takeLast(4).toSet())
        assertEquals(19, order.size)
        assertEquals(true, plugin.doSomeThing("source_support", "4480影院"))
        assertEquals(false, plugin.doSomeThing("source_support", "爱奇艺"))
    }

    @Test
    fun playerTypeIsTheOriginPlayerForBilibiliOnly() {
        assertEquals("ANDROID_ORIGIN_PLAYER", plugin.doSomeThing("PLAYER_TYPE", "哔哩哔哩"))
        assertEquals("FFMPEG", plugin.doSomeThing("PLAYER_TYPE", "芒果"))
    }

    @Test
    fun errStrNamesEachCode() {
        assertEquals("没有网络", plugin.doSomeThing("getErrStr", VideoCode.UNKNOWNHOST))
        // A code with no name gives "未知".
        assertEquals("未知", plugin.doSomeThing("getErrStr", 0))
    }

    @Test
    fun isVipReadsTheFlag() {
        assertEquals(true, plugin.doSomeThing("isVip", VideoInfo(isvip = true)))
    }

    @Test
    fun appInitAnswersNothing() {
        assertNull(plugin.doSomeThing("AppInit", Robolectric.buildActivity(Activity::class.java).get()))
    }

    @Test
    fun bothEntryPointsReportVersion215() {
        assertEquals(listOf(215, 215), listOf(PluginMidWare().versionCode, plugin.versionCode))
    }
}
