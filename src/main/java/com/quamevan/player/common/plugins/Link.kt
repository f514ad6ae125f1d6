package com.quamevan.player.common.plugins

/**
 * One segment of a stream: its URL, length in seconds and size in bytes.
 */
data class Link(var url: String, var seconds: Float = 0f, var size: Int = 0)
