/*
 * Posted when a chip is picked; pairs the posting row's id with the selected filter text.
 */
package com.quaravex.musicshop.templates.chips

data class FilterEvent(val eventId: String?, val filter: String?) {
    override fun toString(): String {
        return "FilterEvent(id=$eventId, filter=$filter)"
    }
}
