/*
 * Prints, in turn, source_support and PLAYER_TYPE for the source, then parserNew's code and error,
 * then the old parse's link. When that link ends in .concat it also prints the concat script's
 * text, and last the headers command's answer.
 */
package com.quamevan.player;

import com.quamevan.player.common.VideoUtil;
import com.quamevan.player.common.plugins.PluginMidWare;
import com.quamevan.player.common.plugins.PluginMidWareApi2;
import com.quamevan.player.common.plugins.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host app's part, run under Robolectric: loads the plug-in's two entry points and asks them
 * about the source and URL given as the system properties "source" and "url".
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerHost {

    @Test
    public void run() throws Exception {
        // System.getProperty gives null when a property isn't set, and that null is passed on as
        // it is.
        String source = System.getProperty("source");
        String url = System.getProperty("url");
        PluginMidWareApi2 plugin = new PluginMidWareApi2();
        System.out.println("source_support: " + plugin.doSomeThing("source_support", source));
        System.out.println("PLAYER_TYPE: " + plugin.doSomeThing("PLAYER_TYPE", source));
        // parserNew's answer is cast to VideoInfo, so any other return type throws
        // ClassCastException here.
        VideoInfo checked = (VideoInfo) plugin.doSomeThing("parserNew", url, source);
        System.out.println("parserNew: " + checked.getCode() + " " + checked.getError());
        VideoUtil.VideoInfo parsed = new PluginMidWare().parse(url, source);
        // parse can return null; the link is then printed as null.
        String link = parsed == null ? null : parsed.getResult().getUrl();
        System.out.println("parse: " + link);
        // A .concat link is a path to a file the plug-in wrote, so its text is read and printed.
        if (link != null && link.endsWith(".concat")) {
            System.out.println(new String(Files.readAllBytes(Paths.get(link)), StandardCharsets.UTF_8));
        }
        System.out.println("headers: " + plugin.doSomeThing("headers", source));
    }
}
