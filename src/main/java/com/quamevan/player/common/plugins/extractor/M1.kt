/*
 * Takes PageLinks' parse as it is: the page's .m3u8 and .mp4 links.
 */
package com.quamevan.player.common.plugins.extractor

class M1 : PageLinks()
