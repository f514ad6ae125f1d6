/*
 * Thin entry point for the plugin interface: each parse builds a fresh PluginMidWareApi2 and
 * returns its single-link result, no origin has a drawable, and the version is the shared
 * VersionCode constant.
 */
package com.quamevan.player.common.plugins;

import com.quamevan.player.common.VideoUtil;

import org.jetbrains.annotations.NotNull;

public class PluginMidWare implements BasePlugin {

    final static String SOURCE_BT_DYG = "电影港";
    final static String SOURCE_MANGGUO = "芒果";
    final static String SOURCE_SOHU = "搜狐";
    final static String SOURCE_BILIBILI = "哔哩哔哩";
    final static String SOURCE_YOUKU = "优酷";
    final static String SOURCE_TENCENT = "腾讯";
    final static String SOURCE_TUDOU = "土豆";
    final static String SOURCE_AIQIYI = "爱奇艺";

    public VideoUtil.VideoInfo parse(@NotNull String url, @NotNull String source) {
        // A new instance per call carries no instance state between parses, but
        // PluginMidWareApi2's static header map is shared.
        PluginMidWareApi2 main = new PluginMidWareApi2();
        return main.parse(url,source);
    }

    @Override
    public String getOriginDrawable(@NotNull String origin) {
        return null;
    }

    @Override
    public int getVersionCode() {
        return VersionCode.CODE;
    }
}
