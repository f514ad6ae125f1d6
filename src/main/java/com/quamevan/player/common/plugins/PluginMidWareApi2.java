/*
 * Maps a source display name to an extractor, runs it on a page URL and turns the result into
 * playable links, mainly through the string-keyed doSomeThing command switch. The "parser" and
 * "parserNew" commands first check the host app's version code, version name and SHA1 signature
 * info, and return a wrong-version error object when a check fails. parserNew picks the extractor
 * and makes quality labels readable, then concatUrls writes multi-segment qualities to concat
 * files under the app files directory. The static lastHeaders map links calls: parserNew clears
 * it, filterQuality fills it, and getPlayerHeader copies it for two sources, so filterQuality must
 * run after parsing and before those headers are requested.
 */
package com.quamevan.player.common.plugins;

import android.app.Activity;
import android.content.Context;

import com.quamevan.player.common.FileFunction;
import com.quamevan.player.common.LogUtil;
import com.quamevan.player.common.UtilBase;
import com.quamevan.player.common.VideoUtil;
import com.quamevan.player.common.plugins.extractor.Babayu;
import com.quamevan.player.common.plugins.extractor.BdDy;
import com.quamevan.player.common.plugins.extractor.Bilibili;
import com.quamevan.player.common.plugins.extractor.Convert;
import com.quamevan.player.common.plugins.extractor.Dxys;
import com.quamevan.player.common.plugins.extractor.Iqiyi;
import com.quamevan.player.common.plugins.extractor.JiSu;
import com.quamevan.player.common.plugins.extractor.Kankanwu;
import com.quamevan.player.common.plugins.extractor.KkkkMao;
import com.quamevan.player.common.plugins.extractor.Knight;
import com.quamevan.player.common.plugins.extractor.M1;
import com.quamevan.player.common.plugins.extractor.Mahua;
import com.quamevan.player.common.plugins.extractor.Meiju592;
import com.quamevan.player.common.plugins.extractor.Mgtv;
import com.quamevan.player.common.plugins.extractor.MianBao;
import com.quamevan.player.common.plugins.extractor.Mogu;
import com.quamevan.player.common.plugins.extractor.MovieFans;
import com.quamevan.player.common.plugins.extractor.PageLinks;
import com.quamevan.player.common.plugins.extractor.Pegasus;
import com.quamevan.player.common.plugins.extractor.Pianso;
import com.quamevan.player.common.plugins.extractor.Pumpkin;
import com.quamevan.player.common.plugins.extractor.QiQi;
import com.quamevan.player.common.plugins.extractor.Sohu;
import com.quamevan.player.common.plugins.extractor.Sppba;
import com.quamevan.player.common.plugins.extractor.VideoCode;
import com.quamevan.player.common.plugins.extractor.WindFlash;
import com.quamevan.player.common.plugins.extractor.Xiaoxiao;
import com.quamevan.player.common.plugins.extractor.YY4480;
import com.quamevan.player.common.plugins.extractor.Youku;
import com.quamevan.player.common.plugins.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PluginMidWareApi2 extends BasePluginDefault {

    private final static String SOURCE_BT_DYG = "电影港";
    private final static String SOURCE_MANGGUO = "芒果";
    private final static String SOURCE_SOHU = "搜狐";
    private final static String SOURCE_BILIBILI = "哔哩哔哩";
    private final static String SOURCE_YOUKU = "优酷";
    private final static String SOURCE_TENCENT = "腾讯";
    private final static String SOURCE_TUDOU = "土豆";
    private final static String SOURCE_AIQIYI = "爱奇艺";
    /**
     * Several sources from here on have an extractor in parserNew but are absent from
     * getOriginOrder, for example SOURCE_YUNBO and SOURCE_BDDY, so isSupport answers false for
     * them.
     */
    private final static String SOURCE_YUNBO = "云播影院";
    private final static String SOURCE_MOMO = "馍馍电影";
    private final static String SOURCE_BDDY = "哔嘀影视";
    private final static String SOURCE_PIAN_SO = "片搜网";
    private final static String SOURCE_QISHI = "骑士电影";
    private final static String SOURCE_KANKANWU = "看看屋";
    private final static String SOURCE_SPPB = "搜片片吧";
    private final static String SOURCE_BBY = "巴巴鱼";
    private final static String SOURCE_QQKP = "琪琪看片";
    private final static String SOURCE_4480 = "4480影院";
    private final static String SOURCE_592US = "592美剧";
    private final static String SOURCE_MALA = "麻辣视频";
    private final static String SOURCE_YINGMI = "影迷视频";
    private final static String SOURCE_MOGU = "蘑菇视频";
    private final static String SOURCE_DAIXIONG = "袋熊视频";
    private final static String SOURCE_BEST_TV = "百事通";
    private final static String SOURCE_WIND_FLASH = "风驰视频";
    private final static String SOURCE_MIANBAO = "面包网";
    private final static String SOURCE_4KWU = "4K屋";
    private final static String SOURCE_DYTT = "电影天堂";
    private final static String SOURCE_PAOMIAN = "泡面视频";
    private final static String SOURCE_XIAOXIAO = "小小视频";
    private final static String SOURCE_SHENMA = "神马视频";
    private final static String SOURCE_PUMPKIN = "南瓜视频";

    /**
     * Host version codes below 46 get the wrong-version error from "parser" and "parserNew"; a
     * null version code is let through.
     */
    private final static int minVersion = 46;
    /**
     * Static and shared by every instance: filled by the filterQuality command, cleared at the
     * start of "parserNew", and copied by getPlayerHeader.
     */
    private static final Map<String, String> lastHeaders = new HashMap<>();
    // black list version
    private final String[] blackVer = {"F____i____n____a____l","?____???____????","9____.9.____9.____9","1____9____9____9____91","7____.5____.6____.11","2____1.4.8____.3","9____9____99"};
    /**
     * Expected signature digest, kept with "____" separators that notInBlackList strips before
     * comparing it with the uppercased, colon-free digest of the installed app.
     */
    private final String sign;

    public PluginMidWareApi2() {
        sign = "7____B21D8A9____BCBD51____74BE102____6B26F371A____321C51____D208";
    }

    /**
     * Builds the order anew on each call. Tier one keeps its written order, while tiers two to
     * five are each shuffled only within themselves, so a source never leaves its tier. Two calls
     * usually differ in order, which is why isSupport tests membership rather than position.
     */
    @Override
    public String[] getOriginOrder() {
        List<String> playOrder = new ArrayList<>();
        List<String> firstOrder = new ArrayList<>();
        List<String> secondOrder = new ArrayList<>();
        List<String> thirdOrder = new ArrayList<>();
        List<String> fourthOrder = new ArrayList<>();
        List<String> fifthOrder = new ArrayList<>();
        //设定一些优先，
        //1，高清播放源优先级最高
        firstOrder.add(SOURCE_MANGGUO);
        firstOrder.add(SOURCE_BILIBILI);
        //2，主流电影网站，大公司，优先级其次
        secondOrder.add(SOURCE_DAIXIONG);
        secondOrder.add(SOURCE_XIAOXIAO);
        secondOrder.add(SOURCE_4480);
        secondOrder.add(SOURCE_YINGMI);
        secondOrder.add(SOURCE_YOUKU);
        secondOrder.add(SOURCE_SHENMA);
        //3、其他来源
        thirdOrder.add(SOURCE_MOGU);
        thirdOrder.add(SOURCE_PAOMIAN);
        thirdOrder.add(SOURCE_KANKANWU);
        thirdOrder.add(SOURCE_QQKP);
        thirdOrder.add(SOURCE_592US);
        thirdOrder.add(SOURCE_SOHU);
        thirdOrder.add(SOURCE_PUMPKIN);
        //4、屁股
        fourthOrder.add(SOURCE_BT_DYG);
        fourthOrder.add(SOURCE_DYTT);
        //5,少数
        fifthOrder.add(SOURCE_MALA);
        fifthOrder.add(SOURCE_WIND_FLASH);

        //将次优先乱序
        Collections.shuffle(secondOrder);
        Collections.shuffle(thirdOrder);
        Collections.shuffle(fourthOrder);
        Collections.shuffle(fifthOrder);

        playOrder.addAll(firstOrder);
        playOrder.addAll(secondOrder);
        playOrder.addAll(thirdOrder);
        playOrder.addAll(fourthOrder);
        playOrder.addAll(fifthOrder);


        // Copies into an array of exactly playOrder.size(), 19 entries with the lists as written.
        String[] orderArray = new String[playOrder.size()];
        for (int i = 0; i < orderArray.length; i++) {
            orderArray[i] = playOrder.get(i);
        }
        return orderArray;
    }

    /**
     * Legacy path used by PluginMidWare: the same extractor dispatch as "parserNew" without the
     * version, signature or lastHeaders steps, reduced to one link. A failed parse is logged and
     * gives null.
     */
    @Override
    public VideoUtil.VideoInfo parse(@NotNull String url, @NotNull String source) {
        NewVideoInfo newVideoInfo = parserOld(url, source);
        if(newVideoInfo == null)
            LogUtil.e("Plugin failed parser", source);
        return newVideoInfo != null ? pickOldVideoInfo(newVideoInfo) : null;
    }

    /**
     * Uses the second element of the pair filterQuality picks, which the "filterQuality" command
     * treats as the link, with the first as the quality. Quality "1", group flag 1 and status 200
     * are set whatever was picked. No pick gives null, without the first-result fallback that the
     * command uses.
     */
    private VideoUtil.VideoInfo pickOldVideoInfo(NewVideoInfo newVideoInfo) {
        Pair<String, String> result = Utils.Companion.filterQuality(newVideoInfo);
        if (result != null) {
            VideoUtil.VideoInfo videoInfo = new VideoUtil.VideoInfo();
            VideoUtil.VideoInfoResult videoInfoResult = new VideoUtil.VideoInfoResult(result.getSecond());
            videoInfo.setResult(videoInfoResult);
            videoInfo.setQuality("1");
            videoInfo.setGroupflag(1);
            videoInfo.setStatus_code(200);
            return videoInfo;
        } else {
            return null;
        }
    }


    /**
     * 判断版本是否支持解析
     * @param ver 当前app版本
     * @return 版本不在黑名单且签名一致时为true
     */
    private boolean notInBlackList(Context context,String ver) {
        boolean result = false;
        String flag = "____";
        //先确认版本是否支持
        for (String s : blackVer) {
            // Each entry is stored with "____" padding, so the padding is removed before the
            // exact, case-sensitive comparison with the version name.
            s = s.replace(flag,"");
            if (s.equals(ver)) {
                return false;
            }
        }
        //再判断签名是否被重打包了
        String appActualSign = AppInfoUtils.getSingInfo(context, UtilBase.getPackageName(), "SHA1");
        //去除":"并且转化成大写
        appActualSign = appActualSign.replace(":", "").toUpperCase();
        //去除掉干扰字符
        String sign1 = sign.replace(flag,"");
        // True only when no blacklisted name matched and the digest strings are equal.
        result = appActualSign.equals(sign1);
        return result;
    }

    @Override
    public String getOriginDrawable(String origin) {
        return null;
    }

    @Override
    public int getVersionCode() {
        return VersionCode.CODE;
    }

    /**
     * Bilibili gets a fixed Referer and a desktop browser User-Agent. 4480 and Mango get a copy of
     * lastHeaders, which holds whatever the last filterQuality stored or is empty. Every other
     * source gets null.
     */
    @Override
    public Map<String, String> getPlayerHeader(String flag) {
        Map<String, String> headers = null;
        if (flag.equals(SOURCE_BILIBILI)) {
            headers = new HashMap<>();
            headers.put("Referer", " http://www.bilibili.com/");
            headers.put("User-Agent", " Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.104 Safari/537.36");
        } else if (flag.equals(SOURCE_4480) || flag.equals(SOURCE_MANGGUO)){
            headers = new HashMap<>(lastHeaders);
        }
        return headers;
    }

    @Override
    public String getPlayerType(String flag) {
        // Only Bilibili uses the platform player; every other name, unknown ones included, gets
        // FFMPEG.
        if(flag.equals(SOURCE_BILIBILI))
            return "ANDROID_ORIGIN_PLAYER";
        return "FFMPEG";
    }

    @Nullable
    @Override
    public Object doSomeThing(@NotNull Object... arg) {
        if (arg.length >= 2) {
            switch (arg[0].toString()) {
                case "PLAYER_TYPE":
                    return getPlayerType(arg[1].toString());
                case "headers":
                    return formatHeaders(getPlayerHeader(arg[1].toString()));
                case "source_support":
                    return isSupport(arg[1].toString());
                case "parser":
                    //新增版本版本判断
                    Integer version1 = UtilBase.getVersionCode();
                    String versionName = UtilBase.getVersionName();
                    boolean inList1 = notInBlackList(UtilBase.getAppContext(),versionName);
                    // Parses only with both URL and source present, a version code of at least
                    // minVersion or unknown, and a passing signature and name check. Example:
                    // version 50 with a good signature and three args parses, while version 40
                    // gets the error object below.
                    if (arg.length >= 3 && (version1 == null || version1 >= minVersion) && inList1) {
                        return parserOld(arg[1].toString(), arg[2].toString());
                    }
                    // When the checks pass but arg[2] is missing, neither branch returns and
                    // control falls into "parserNew", which clears lastHeaders and repeats the
                    // checks.
                    if (!inList1 || version1 != null && version1 < minVersion) {
                        NewVideoInfo newVideoInfo1 = new NewVideoInfo();
                        // The error code depends on whether this is the TV or the mobile package,
                        // and its text comes from VideoCode.errorString.
                        if (UtilBase.isTVPackage()) {
                            newVideoInfo1.setCode(VideoCode.Companion.getTV_WRONG_VERSION());
                        } else {
                            newVideoInfo1.setCode(VideoCode.Companion.getMOBILE_WRONG_VERSION());
                        }
                        newVideoInfo1.setError(VideoCode.Companion.errorString(newVideoInfo1.getCode()));
                        return newVideoInfo1;
                    }
                    // 版本校验通过但参数不足时继续按parserNew处理
                case "parserNew":
                    // Cleared before any check, so headers from an earlier parse do not carry
                    // over, even when this call ends in an error object.
                    lastHeaders.clear();
                    Integer version = UtilBase.getVersionCode();
                    String versionStr = UtilBase.getVersionName();
                    boolean inList = notInBlackList(UtilBase.getAppContext(),versionStr);
                    if (arg.length >= 3 && (version == null || version >= minVersion) && inList) {
                        return parserNew(arg[1].toString(), arg[2].toString());
                    }
                    if (!inList || version != null && version < minVersion) {
                        VideoInfo newVideoInfo = new VideoInfo();
                        if (UtilBase.isTVPackage()) {
                            newVideoInfo.setCode(VideoCode.Companion.getTV_WRONG_VERSION());
                        } else {
                            newVideoInfo.setCode(VideoCode.Companion.getMOBILE_WRONG_VERSION());
                        }
                        newVideoInfo.setError(VideoCode.Companion.errorString(newVideoInfo.getCode()));
                        return newVideoInfo;
                    }
                    // 继续按filterQuality处理
                case "filterQuality":
                    // Any other argument type falls through to getErrStr and then to isVip.
                    if (arg[1] instanceof NewVideoInfo) {
                        NewVideoInfo newVideoInfo = (NewVideoInfo) arg[1];
                        Pair<String, String> result = Utils.Companion.filterQuality(newVideoInfo);
                        // If filterQuality picks nothing, the first result's quality and first
                        // link are used, provided both lists are non-empty; otherwise result stays
                        // null.
                        if (result == null && newVideoInfo.getResult().size() > 0 && newVideoInfo.getResult().get(0).getPlaylink().size() > 0) {
                            result = new Pair<>(
                                    newVideoInfo.getResult().get(0).getQuality(),
                                    newVideoInfo.getResult().get(0).getPlaylink().get(0));
                        }
                        if (result != null) {
                            // Headers stored in extra for the chosen quality are merged into
                            // lastHeaders for later getPlayerHeader calls for 4480 and Mango.
                            Map<String, String> headers = getHeaders(newVideoInfo, result.getFirst());
                            if (headers != null) {
                                lastHeaders.putAll(headers);
                            }
                        }
                        return result;
                    }
                case "getErrStr":
                    // Only a boxed Integer is converted; other types fall into isVip.
                    if (arg[1] instanceof Integer) {
                        return VideoCode.Companion.errorString(Integer.parseInt(arg[1].toString()));
                    }
                case "isVip":
                    // When both earlier type checks fail, this case ends the fall-through chain.
                    if(arg[1] instanceof VideoInfo)
                        return ((VideoInfo)arg[1]).getIsvip();
                    // The earlier cases fall through to here when their argument types do not
                    // match; they answer null, not the origin order array.
                    return null;
                // Reached only by its own name, since the isVip case above returns on both of its
                // paths.
                case "getOriginOrder":
                    return getOriginOrder();
                case "AppInit":
                    // Both outcomes are null, because appInit returns null.
                    if (arg[1] instanceof Activity)
                        return appInit((Activity) arg[1]);
                    return null;
            }
        }
        return null;
    }

    private Object appInit(Activity arg) {
        return null;
    }

    /**
     * Rewrites each value to one leading space plus the trimmed value: " abc " becomes " abc", and
     * the fixed Bilibili values stay unchanged. The map passed in is changed directly. For 4480
     * and Mango that map is getPlayerHeader's copy, not lastHeaders. Null passes through.
     */
    private Map<String, String> formatHeaders(Map<String, String> headers) {
        if (headers != null) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                String value = headers.get(key);
                String newValue = " " + value.trim();
                headers.put(key, newValue);
            }
        }
        return headers;
    }


    /**
     * Same dispatch as parserNew, converted to the NewVideoInfo shape via getNewVideoInfo; a null
     * parse stays null.
     */
    private NewVideoInfo parserOld(@NotNull String url, @NotNull String source) {
        VideoInfo videoInfo = parserNew(url, source);
        return videoInfo == null ? null : videoInfo.getNewVideoInfo();
    }

    /**
     * Two source names, Paomian and Wind Flash, share the WindFlash extractor, and the fourth tier's
     * two share PageLinks. Unknown sources are logged and give null. Quality labels are made
     * readable before links are merged.
     */
    private VideoInfo parserNew(@NotNull String url, @NotNull String source) {
        VideoInfo videoInfo = null;
        // Matching is by exact display name, so any other spelling or spacing reaches default and
        // leaves null.
        switch (source) {
            case SOURCE_YOUKU:
                videoInfo = new Youku().parse(url);
                break;
            case SOURCE_BILIBILI:
                videoInfo = new Bilibili().parse(url);
                break;
            case SOURCE_MANGGUO:
                videoInfo = new Mgtv().parse(url);
                break;
            case SOURCE_AIQIYI:
                videoInfo = new Iqiyi().parse(url);
                break;
            case SOURCE_SHENMA:
                videoInfo = new Pegasus().parse(url);
                break;
            case SOURCE_SOHU:
                videoInfo = new Sohu().parse(url);
                break;
            case SOURCE_PIAN_SO:
                videoInfo = new Pianso().parse(url);
                break;
            case SOURCE_QISHI:
                videoInfo = new Knight().parse(url);
                break;
            case SOURCE_BDDY:
                videoInfo = new BdDy().parse(url);
                break;
            case SOURCE_MOMO:
                videoInfo = new M1().parse(url);
                break;
            case SOURCE_KANKANWU:
                videoInfo = new Kankanwu().parse(url);
                break;
            case SOURCE_SPPB:
                videoInfo = new Sppba().parse(url);
                break;
            case SOURCE_4KWU:
                videoInfo = new KkkkMao().parse(url);
                break;
            case SOURCE_QQKP:
                videoInfo = new QiQi().parse(url);
                break;
            case SOURCE_MIANBAO:
                videoInfo = new MianBao().parse(url);
                break;
            case SOURCE_BBY:
                videoInfo = new Babayu().parse(url);
                break;
            case SOURCE_592US:
                videoInfo = new Meiju592().parse(url);
                break;
            case SOURCE_4480:
                videoInfo = new YY4480().parse(url);
                break;
            case SOURCE_YUNBO:
                videoInfo = new JiSu().parse(url);
                break;
            case SOURCE_MALA:
                videoInfo = new Mahua().parse(url);
                break;
            case SOURCE_YINGMI:
                videoInfo = new MovieFans().parse(url);
                break;
            case SOURCE_PAOMIAN:
            case SOURCE_WIND_FLASH:
                videoInfo = new WindFlash().parse(url);
                break;
            case SOURCE_PUMPKIN:
                videoInfo = new Pumpkin().parse(url);
                break;
            case SOURCE_DAIXIONG:
                videoInfo = new Dxys().parse(url);
                break;
            case SOURCE_XIAOXIAO:
                videoInfo = new Xiaoxiao().parse(url);
                break;
            case SOURCE_MOGU:
                videoInfo = new Mogu().parse(url);
                break;
            case SOURCE_BT_DYG:
            case SOURCE_DYTT:
                videoInfo = new PageLinks().parse(url);
                break;
            default:
                LogUtil.e("No parser plugin for ", source);
        }
        // Post-processing runs on any non-null result, even one with an error code; concatUrls
        // then skips non-zero codes.
        if(videoInfo != null) {
            Util.Companion.qualityHumanReadable(videoInfo);
            videoInfo = concatUrls(videoInfo, url);
        }
        return videoInfo;
    }

    /**
     * Acts only for code 0 and a host version code above 30, so a null version skips it. A quality
     * with several segments has playlink replaced by a concat file's path. A single segment
     * replaces playlink with that URL. Zero segments leave playlink as it was.
     */
    private VideoInfo concatUrls(VideoInfo videoInfo, String url) {
        if (videoInfo.getCode() == 0) {
            Integer version = UtilBase.getVersionCode();
            if (version != null && version > 30) {
                for (VideoInfoResult v : videoInfo.getResult()) {
                    if (v.getPlaylinks().size() > 1) {
                        String concatStr = Convert.Companion.convertLink(v.getPlaylinks());

                        // Paths are keyed by the page URL's MD5 and the quality, as
                        // files/concat/<md5>/<md5>_<quality>.concat, so re-parsing the same page
                        // and quality reuses the same file.
                        String md5 = FileFunction.MD5String(url);
                        String fileName = md5 + "_" + v.getQuality() + ".concat";

                        String storage = UtilBase.getAppContext().getFilesDir().getAbsolutePath() + File.separator + "concat" + File.separator + md5;
                        File concatFile = new File(storage, fileName);
                        if (!new File(storage).exists()) {
                            new File(storage).mkdirs();
                        }
                        // Any earlier file is deleted so the write starts without one.
                        if (concatFile.exists()) {
                            concatFile.delete();
                        }
                        String path = concatFile.getAbsolutePath();
                        Convert.Companion.writeToFile(path, concatStr);
                        //将所有的concat写成文件
                        v.getPlaylink().clear();
                        v.getPlaylink().add(path);
                    } else if (v.getPlaylinks().size() == 1) {
                        v.getPlaylink().clear();
                        v.getPlaylink().add(v.getPlaylinks().get(0).getUrl());
                    }
                }
            }
        }
        return videoInfo;
    }

    /**
     * Expects extra to be a HashMap whose "headers" entry maps quality names to header maps. Any
     * other shape, or a missing quality, gives null. The final cast is unchecked.
     */
    private Map<String, String> getHeaders(NewVideoInfo newVideoInfo, String quality) {
        Object extra = newVideoInfo.getExtra();
        if (extra instanceof HashMap && ((HashMap) extra).containsKey("headers")) {
            Object headersMap = ((HashMap) extra).get("headers");
            if (headersMap instanceof Map && ((Map) headersMap).containsKey(quality)) {
                Object headers = ((Map) headersMap).get(quality);
                if (headers instanceof Map) return (Map<String, String>) headers;
            }
        }
        return null;
    }

    /**
     * Support means membership in getOriginOrder's list by exact equals, so SOURCE_AIQIYI, which
     * has an extractor, answers false.
     */
    private Object isSupport(String source) {
        String[] sources = getOriginOrder();
        for (String s : sources) {
            if (s.equals(source))
                return true;
        }
        return false;
    }
}
