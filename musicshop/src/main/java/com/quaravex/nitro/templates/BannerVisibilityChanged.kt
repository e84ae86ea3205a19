/*
 * Event value carrying a banner's new visibility and animation duration.
 */
package com.quaravex.nitro.templates

data class BannerVisibilityChanged(val visible:Boolean, val animationDuration:Long)
