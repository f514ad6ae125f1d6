package com.quamevan.player.common.plugins;

import com.quamevan.player.common.VideoUtil;

/**
 * The old plug-in API that the host calls.
 */
public interface BasePlugin {

    /**
     * The host passes the page URL and the source's name, as PlayerHost does.
     */
    VideoUtil.VideoInfo parse(String url, String source);

    String getOriginDrawable(String origin);

    int getVersionCode();
}
