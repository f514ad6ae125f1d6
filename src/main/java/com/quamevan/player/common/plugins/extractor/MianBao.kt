/*
 * Takes PageLinks' parse with no override: the page's .m3u8 and .mp4 links.
 */
package com.quamevan.player.common.plugins.extractor

class MianBao : PageLinks()
