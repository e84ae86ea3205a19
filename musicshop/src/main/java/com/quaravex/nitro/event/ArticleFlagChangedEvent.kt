/*
 * Carries an article map with the flag name and value changed.
 */
package com.quaravex.nitro.event

data class ArticleFlagChangedEvent(val articleMap: HashMap<String, Any>, val flag: String, val value: Any)
