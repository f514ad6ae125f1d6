/*
 * Inherits PageLinks' parse with no override: one result per stream link.
 */
package com.quamevan.player.common.plugins.extractor

class Knight : PageLinks()
