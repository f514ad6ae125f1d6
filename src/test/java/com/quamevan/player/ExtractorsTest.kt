package com.quamevan.player

import com.quamevan.player.common.plugins.PluginMidWare
import com.quamevan.player.common.plugins.PluginMidWareApi2
import com.quamevan.player.common.plugins.VideoInfo
import com.quamevan.player.common.plugins.extractor.Mgtv
import com.quamevan.player.common.plugins.extractor.Mogu
import com.quamevan.player.common.plugins.extractor.Pegasus
import com.quamevan.player.common.plugins.extractor.VideoCode
import com.quamevan.player.common.plugins.extractor.Xiaoxiao
import com.quamevan.player.common.plugins.extractor.YY4480
import com.quamevan.player.common.plugins.extractor.Youku
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * A page URL becomes a play link. Extractors whose results name a resolution go through
 * the old API's parse; the others through what the "parser" command runs behind its check, then
 * the "filterQuality" command, as the host joins them.
 */
@RunWith(RobolectricTestRunner::class)
class ExtractorsTest {
    @get:Rule
    val site = SiteDouble()
    private val plugin = PluginMidWare()

    private fun link(url: String, source: String) = plugin.parse(url, source)?.result?.url

    private fun pick(vi: VideoInfo) = (PluginMidWareApi2().doSomeThing("filterQuality", vi.getNewVideoInfo()) as Pair<*, *>).second

    private fun mgtvVideo(body: String) = site.on("pcweb.api.mgtv.com/player/video", body, "Set-Cookie: PM_CHKID=c1; path=/")

    @Test
    fun bilibiliVideoPageGivesItsHighestQualityLink() {
        site.on("www.bilibili.com/video/av1", """<script>window.__INITIAL_STATE__={"videoData":{"cid":5}};(function(){})</script>""")
        site.on("qn=80", """{"quality":80,"accept_quality":[32,80],"durl":[{"url":"https://cdn.example/80.flv","length":1000}]}""")
        site.on("interface.bilibili.com/v2/playurl", """{"quality":32,"accept_quality":[32,80],"durl":[{"url":"https://cdn.example/32.flv","length":1000}]}""")
        assertEquals("https://cdn.example/80.flv", link("https://www.bilibili.com/video/av1", "哔哩哔哩"))
        assertTrue("cid=5" in site.request("qn=80").first)
    }

    @Test
    fun bilibiliEpisodeSegmentsBecomeAConcatFile() {
        site.on("www.bilibili.com/bangumi/play/ep7", """window.__INITIAL_STATE__={"epInfo":{"cid":9},"mediaInfo":{"ssType":1}};(function""")
        site.on("bangumi.bilibili.com/player/web_api/v2/playurl", """{"quality":80,"accept_quality":[80],"durl":[""" +
            """{"url":"https://cdn.example/1.flv","length":60000},{"url":"https://cdn.example/2.flv","length":30500}]}""")
        val path = link("https://www.bilibili.com/bangumi/play/ep7", "哔哩哔哩")!!
        assertTrue(path.startsWith(RuntimeEnvironment.getApplication().filesDir.path + "/concat/"))
        assertEquals(
            "ffconcat version 1.0\nfile 'https://cdn.example/1.flv'\nduration 60.0\nfile 'https://cdn.example/2.flv'\nduration 30.5\n",
            File(path).readText()
        )
    }

    @Test
    fun mgtvCarriesTheCheckCookieToItsSources() {
        mgtvVideo("""{"code":200,"data":{"info":{"paymark":0},"atc":{"pm2":"P2"}}}""")
        site.on("pcweb.api.mgtv.com/player/getSource", """{"data":{"stream_domain":["https://disp.mgtv.com"],"stream":[""" +
            """{"name":"SD","url":"/sd?v=1"},{"name":"1080P","url":"/hd?v=1"},{"name":"4K","url":""}]}}""")
        site.on("disp.mgtv.com/sd", """{"info":"https://cdn.example/sd.m3u8"}""")
        site.on("disp.mgtv.com/hd", """{"info":"https://cdn.example/hd.m3u8"}""")
        assertEquals("https://cdn.example/hd.m3u8", link("https://www.mgtv.com/b/1/2.html", "芒果"))
        val (url, request) = site.request("getSource")
        assertTrue("pm2=P2" in url)
        assertEquals("PM_CHKID=c1", request.getHeader("cookie"))
        assertEquals("https://www.mgtv.com", request.getHeader("Referer"))
    }

    @Test
    fun moguPicksTheEpisodeByItsNumber() {
        site.on("v.kan321.com/api/info?id=1", """{"errno":0,"data":{"play":[{"text":"01","url":"https://cdn.example/1.m3u8"},""" +
            """{"text":"02","url":"https://cdn.example/2.m3u8"}]}}""")
        assertEquals("https://cdn.example/2.m3u8", pick(Mogu().parse("https://mogu.example/id/1/index/2")))
    }

    @Test
    fun pegasusPicksTheEpisodeOfItsOwnLine() {
        site.on("app.ism5.com:999/json.php?api=vod&id=1", """{"playcode":"其他${"$$$"}神马云播","playlist":"第2集${"$"}http://o.example/2.m3u8""" +
            """${"$$$"}第1集${"$"}https://cdn.example/1.m3u8\r第2集${"$"}https://cdn.example/2.m3u8"}""")
        assertEquals("https://cdn.example/2.m3u8", pick(Pegasus().parse("https://shenma.example/id/1/index/2")))
    }

    @Test
    fun xiaoxiaoFallsBackToTheFullUrl() {
        site.on("android.xiaoxiaoapps.com/vod/reqplay/1?playindex=3", """{"data":{"httpurl":"https://cdn.example/x.m3u8"}}""")
        assertEquals("https://cdn.example/x.m3u8", pick(Xiaoxiao().parse("https://xiaoxiao.example/id/1/index/3")))
    }

    @Test
    fun yy4480ReadsEachPlaySource() {
        val pages = mapOf(
            "yunduan" to """getJSON("api.php?id=v1")""",
            "yun" to AA_HEAD + AA_YUN + AA_END,
            "t" to "var u='https://v.qq.com/x/t.mp4->ad';",
            "iqiyi" to AA_HEAD + AA_SM + AA_END + " happyxml = 'http://jx.example/xml.php?sm='+sm+'';",
            "baiyun" to "",
            "zhilian" to """url: "https://cdn.example/zhilian.m3u8"""",
        )
        val links = mapOf(
            "yunduan" to "https://cdn.example/yunduan.m3u8", "yun" to "http://c.cn/y.mp4", "t" to "https://v.qq.com/x/t.mp4",
            "iqiyi" to "https://cdn.example/1.mp4", "baiyun" to "https://cdn.example/baiyun.m3u8", "zhilian" to "https://cdn.example/zhilian.m3u8"
        )
        for ((source, page) in pages) {
            site.clear()
            val video = if (source == "baiyun") links[source] else "v1"
            site.on("aaqqw.com/vod", "mac_from='$source',mac_url=unescape('%u7B2C1%u96C6%24$video')")
            site.on("aaqqw.com/player/$source.js", """document.write('<iframe src="//jx.example/$source/?url='+MacPlayer.PlayUrl+'">')""")
            site.on("jx.example/yunduan/api.php?id=v1", """[{"url":"https://cdn.example/yunduan.m3u8"}]""")
            site.on("jx.example/xml.php?sm=abc", "<ckplayer><video><file>https://cdn.example/1.mp4</file><size>10</size><seconds>60</seconds>" +
                "</video><video><file>https://cdn.example/2.mp4</file><size>20</size><seconds>30.5</seconds></video></ckplayer>")
            site.on("jx.example/$source/?url=v1", page, "Set-Cookie: k=v; path=/; domain=jx.example", "Set-Cookie: s=1; path=/")
            val vi = YY4480().parse(YY4480_PAGE)
            assertEquals(source, links[source], pick(vi))
            if (source == "yun") assertEquals("k=v", vi.result[0].headers["Cookie"])
            if (source == "iqiyi") assertEquals(listOf(60f, 30.5f), vi.result[0].playlinks.map { it.seconds })
        }
    }

    @Test
    fun yy4480PassesOverAFailingSourceAndReportsMissingData() {
        // yunduan's player script is missing, so its handler throws; baiyun, next, still gives its link
        site.on("aaqqw.com/vod", "mac_from='yunduan${"$$$"}baiyun',mac_url=unescape('%u7B2C1%u96C6%24v1${"$$$"}%u7B2C1%u96C6%24https://cdn.example/b.m3u8')")
        assertEquals("https://cdn.example/b.m3u8", pick(YY4480().parse(YY4480_PAGE)))
        site.clear()
        site.on("aaqqw.com/vod", "mac_from='iqiyi',mac_url=unescape('%u7B2C1%u96C6%24v1')")
        site.on("aaqqw.com/player/iqiyi.js", """document.write('<iframe src="//jx.example/iqiyi/?url='+MacPlayer.PlayUrl+'">')""")
        site.on("jx.example/iqiyi/?url=v1", "var u='${"http://jx.example/m3u".map { (it.code xor 68).toString(25) }.joinToString("-")}';")
        site.on("jx.example/m3u", """{"code":1}""")
        assertEquals(VideoCode.DATA, YY4480().parse(YY4480_PAGE).code)
    }

    @Test
    fun pageLinksSitesTakeThePagesStreamLinks() {
        val url = "https://v.youku.com/v_show/id_1.html"
        site.on("v.youku.com/v_show", """{"src":"https:\/\/cdn.example\/a.m3u8"}<video src="http://cdn.example/b.mp4?t=1"></video>https://cdn.example/a.m3u8""")
        // The old API gives no link where no quality names a resolution, but the source's name reaches the page
        assertNull(link(url, "优酷"))
        assertTrue(site.asked("v.youku.com/v_show"))
        val vi = Youku().parse(url)
        assertEquals(listOf("https://cdn.example/a.m3u8", "http://cdn.example/b.mp4?t=1"), vi.result.map { it.playlink[0] })
        assertEquals("https://cdn.example/a.m3u8", pick(vi))
        // The fourth tier's two sources reach their pages the same way
        listOf("电影港", "电影天堂").forEachIndexed { i, source ->
            link("https://film.example/$i.html", source)
            assertTrue(site.asked("film.example/$i.html"))
        }
    }

    @Test
    fun failuresAreReportedAsCodes() {
        assertNull(link("https://www.mgtv.com/b/1/2.html", "未知来源"))
        assertEquals(VideoCode.VIDEO_NOTFOUND, Mogu().parse("https://mogu.example/detail/1").code)
        mgtvVideo("""{"code":30001}""")
        assertEquals(VideoCode.VIDEO_NOTFOUND, Mgtv().parse("https://www.mgtv.com/b/1/2.html").code)
        assertEquals(VideoCode.UNKNOWNHOST, Youku().parse("https://v.site.invalid/1.html").code)
    }

    companion object {
        private const val YY4480_PAGE = "http://www.aaqqw.com/vod-play-id-1-src-1-num-1.html"

        // AAencode samples: the encoder's head, the encoded characters of two scripts (the second
        // spaced otherwise, as some pages carry it) and the tail
        private const val AA_HEAD = """ﾟωﾟﾉ= /｀ｍ´）ﾉ ~┻━┻   //*´∇｀*/ ['_']; o=(ﾟｰﾟ)  =_=3; c=(ﾟΘﾟ) =(ﾟｰﾟ)-(ﾟｰﾟ); (ﾟДﾟ) =(ﾟΘﾟ)= (o^_^o)/ (o^_^o);(ﾟДﾟ)={ﾟΘﾟ: '_' ,ﾟωﾟﾉ : ((ﾟωﾟﾉ==3) +'_') [ﾟΘﾟ] ,ﾟｰﾟﾉ :(ﾟωﾟﾉ+ '_')[o^_^o -(ﾟΘﾟ)] ,ﾟДﾟﾉ:((ﾟｰﾟ==3) +'_')[ﾟｰﾟ] }; (ﾟДﾟ) [ﾟΘﾟ] =((ﾟωﾟﾉ==3) +'_') [c^_^o];(ﾟДﾟ) ['c'] = ((ﾟДﾟ)+'_') [ (ﾟｰﾟ)+(ﾟｰﾟ)-(ﾟΘﾟ) ];(ﾟДﾟ) ['o'] = ((ﾟДﾟ)+'_') [ﾟΘﾟ];(ﾟoﾟ)=(ﾟДﾟ) ['c']+(ﾟДﾟ) ['o']+(ﾟωﾟﾉ +'_')[ﾟΘﾟ]+ ((ﾟωﾟﾉ==3) +'_') [ﾟｰﾟ] + ((ﾟДﾟ) +'_') [(ﾟｰﾟ)+(ﾟｰﾟ)]+ ((ﾟｰﾟ==3) +'_') [ﾟΘﾟ]+((ﾟｰﾟ==3) +'_') [(ﾟｰﾟ) - (ﾟΘﾟ)]+(ﾟДﾟ) ['c']+((ﾟДﾟ)+'_') [(ﾟｰﾟ)+(ﾟｰﾟ)]+ (ﾟДﾟ) ['o']+((ﾟｰﾟ==3) +'_') [ﾟΘﾟ];(ﾟДﾟ) ['_'] =(o^_^o) [ﾟoﾟ] [ﾟoﾟ];(ﾟεﾟ)=((ﾟｰﾟ==3) +'_') [ﾟΘﾟ]+ (ﾟДﾟ) .ﾟДﾟﾉ+((ﾟДﾟ)+'_') [(ﾟｰﾟ) + (ﾟｰﾟ)]+((ﾟｰﾟ==3) +'_') [o^_^o -ﾟΘﾟ]+((ﾟｰﾟ==3) +'_') [ﾟΘﾟ]+ (ﾟωﾟﾉ +'_') [ﾟΘﾟ]; (ﾟｰﾟ)+=(ﾟΘﾟ); (ﾟДﾟ)[ﾟεﾟ]='\\'; (ﾟДﾟ).ﾟΘﾟﾉ=(ﾟДﾟ+ ﾟｰﾟ)[o^_^o -(ﾟΘﾟ)];(oﾟｰﾟo)=(ﾟωﾟﾉ +'_')[c^_^o];(ﾟДﾟ) [ﾟoﾟ]='\"';(ﾟДﾟ) ['_'] ( (ﾟДﾟ) ['_'] (ﾟεﾟ+(ﾟДﾟ)[ﾟoﾟ]+ """
        private const val AA_YUN = """(ﾟДﾟ)[ﾟεﾟ]+(ﾟΘﾟ)+ ((o^_^o) +(o^_^o))+ ((o^_^o) +(o^_^o))+ (ﾟДﾟ)[ﾟεﾟ]+((ﾟｰﾟ) + (o^_^o))+ ((ﾟｰﾟ) + (ﾟΘﾟ))+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟｰﾟ)+ ((o^_^o) - (ﾟΘﾟ))+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟΘﾟ)+ ((ﾟｰﾟ) + (ﾟΘﾟ))+ (c^_^o)+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟΘﾟ)+ ((o^_^o) +(o^_^o))+ (ﾟｰﾟ)+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟΘﾟ)+ ((o^_^o) +(o^_^o))+ (ﾟｰﾟ)+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟΘﾟ)+ ((o^_^o) +(o^_^o))+ (c^_^o)+ (ﾟДﾟ)[ﾟεﾟ]+((ﾟｰﾟ) + (o^_^o))+ ((o^_^o) - (ﾟΘﾟ))+ (ﾟДﾟ)[ﾟεﾟ]+((ﾟｰﾟ) + (ﾟΘﾟ))+ ((ﾟｰﾟ) + (o^_^o))+ (ﾟДﾟ)[ﾟεﾟ]+((ﾟｰﾟ) + (ﾟΘﾟ))+ ((ﾟｰﾟ) + (o^_^o))+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟΘﾟ)+ (ﾟｰﾟ)+ (o^_^o)+ (ﾟДﾟ)[ﾟεﾟ]+((ﾟｰﾟ) + (ﾟΘﾟ))+ ((o^_^o) +(o^_^o))+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟΘﾟ)+ (ﾟｰﾟ)+ (o^_^o)+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟΘﾟ)+ ((ﾟｰﾟ) + (ﾟΘﾟ))+ ((o^_^o) +(o^_^o))+ (ﾟДﾟ)[ﾟεﾟ]+((ﾟｰﾟ) + (ﾟΘﾟ))+ ((ﾟｰﾟ) + (o^_^o))+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟΘﾟ)+ ((ﾟｰﾟ) + (o^_^o))+ (ﾟΘﾟ)+ (ﾟДﾟ)[ﾟεﾟ]+((ﾟｰﾟ) + (ﾟΘﾟ))+ ((o^_^o) +(o^_^o))+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟΘﾟ)+ ((ﾟｰﾟ) + (ﾟΘﾟ))+ ((ﾟｰﾟ) + (ﾟΘﾟ))+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟΘﾟ)+ ((o^_^o) +(o^_^o))+ (c^_^o)+ (ﾟДﾟ)[ﾟεﾟ]+((o^_^o) +(o^_^o))+ (ﾟｰﾟ)+ (ﾟДﾟ)[ﾟεﾟ]+(ﾟｰﾟ)+ ((o^_^o) - (ﾟΘﾟ))+ """
        private const val AA_SM = """(ﾟДﾟ) [ﾟεﾟ]  +(ﾟΘﾟ) +((o^_^o) +(o^_^o)) +(o^_^o) +(ﾟДﾟ) [ﾟεﾟ]  +(ﾟΘﾟ) +((ﾟｰﾟ)  +(ﾟΘﾟ)) +((ﾟｰﾟ)  +(ﾟΘﾟ)) +(ﾟДﾟ) [ﾟεﾟ]  +((ﾟｰﾟ)  +(o^_^o)) +((ﾟｰﾟ)  +(ﾟΘﾟ)) +(ﾟДﾟ) [ﾟεﾟ]  +(ﾟｰﾟ) +((o^_^o) - (ﾟΘﾟ)) +(ﾟДﾟ) [ﾟεﾟ]  +(ﾟΘﾟ) +(ﾟｰﾟ) +(ﾟΘﾟ) +(ﾟДﾟ) [ﾟεﾟ]  +(ﾟΘﾟ) +(ﾟｰﾟ) +((o^_^o) - (ﾟΘﾟ)) +(ﾟДﾟ) [ﾟεﾟ]  +(ﾟΘﾟ) +(ﾟｰﾟ) +(o^_^o) +(ﾟДﾟ) [ﾟεﾟ]  +(ﾟｰﾟ) +((o^_^o) - (ﾟΘﾟ)) +"""
        private const val AA_END = """(ﾟДﾟ)[ﾟoﾟ]) (ﾟΘﾟ)) ('_');"""
    }
}
