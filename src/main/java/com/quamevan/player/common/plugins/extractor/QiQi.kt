/*
 * Uses PageLinks' parse with no override, giving each distinct stream link.
 */
package com.quamevan.player.common.plugins.extractor

class QiQi : PageLinks()
