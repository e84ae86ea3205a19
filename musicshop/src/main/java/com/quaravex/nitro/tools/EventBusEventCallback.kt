/*
 * Callback that receives a single NitroEvent.
 */
package com.quaravex.nitro.tools

import com.quaravex.nitro.model.NitroEvent

interface EventBusEventCallback {
    fun onEvent(event: NitroEvent)
}
