package com.quamevan.player.common.plugins;

/**
 * Plugin version constant; must stay equal to the getVersionCode() values, 215.
 */
interface VersionCode {
     public static final int CODE = 215;
}
