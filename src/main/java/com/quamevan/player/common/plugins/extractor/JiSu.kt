/*
 * Inherits PageLinks' parse unchanged: each distinct .m3u8 or .mp4 link found.
 */
package com.quamevan.player.common.plugins.extractor

class JiSu : PageLinks()
