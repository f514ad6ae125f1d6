package com.quamevan.player.common.plugins;

/**
 * Plugin version constant, which both entry points' getVersionCode() return.
 */
interface VersionCode {
     public static final int CODE = 215;
}
