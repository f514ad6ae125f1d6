/*
 * Inherits PageLinks' parse unchanged; the tests call it directly for Youku pages.
 */
package com.quamevan.player.common.plugins.extractor

class Youku : PageLinks()
