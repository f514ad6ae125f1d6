/*
 * Uses PageLinks' parse as it is, giving each distinct .m3u8 or .mp4 link.
 */
package com.quamevan.player.common.plugins.extractor

class WindFlash : PageLinks()
