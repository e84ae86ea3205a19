package com.quaravex.nitro.event

/**
 * Event to render the lazy views
 */
class RenderLazyViewsEvent
