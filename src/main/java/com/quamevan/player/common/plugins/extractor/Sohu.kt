/*
 * Inherits PageLinks' parse as it is: one result per stream link.
 */
package com.quamevan.player.common.plugins.extractor

class Sohu : PageLinks()
