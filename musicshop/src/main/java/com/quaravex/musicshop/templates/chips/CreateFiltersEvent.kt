/*
 * Carries a target chip-row id and filter maps; a row accepts it only when the ids match.
 */
package com.quaravex.musicshop.templates.chips

import java.util.HashMap

data class CreateFiltersEvent(val filterId: String?, val filters: List<HashMap<String, Any>>) {

    override fun toString(): String {
        return "CreateFiltersEvent(id=$filterId, filters=$filters)"
    }
}
