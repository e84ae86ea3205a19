/*
 * Callback the chip row gives its adapter so that the adapter can report which filter string was
 * picked.
 */
package com.quaravex.musicshop.templates.chips

interface OnFilterSelectedListener {
    fun onFilterSelected(filter: String?)
}
