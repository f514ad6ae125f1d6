package com.quamevan.player.common.plugins;

import java.util.Map;

/**
 * The second plug-in API: the old one plus the sources' order, the player's headers and type, and
 * the commands of doSomeThing.
 */
public abstract class BasePluginDefault implements BasePlugin {

    public abstract String[] getOriginOrder();

    public abstract Map<String, String> getPlayerHeader(String flag);

    public abstract String getPlayerType(String flag);

    /**
     * One varargs entry point takes every command. The types of the arguments depend on the
     * command.
     */
    public abstract Object doSomeThing(Object... arg);
}
