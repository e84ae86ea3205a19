package com.quaravex.nitro.tools

/**
 * Map of MCC (numeric country code) to ISO 3166 alpha 2 country code
 */
class MccCountryMap: HashMap<Int, String>() {
    /**
     * Several MCCs map to one country (310, 311, 312 and 316 all give "US"). Any MCC not listed
     * leads to null.
     */
    init {
        put(330, "PR")
        put(310, "US")
        put(311, "US")
        put(312, "US")
        put(316, "US")
        put(283, "AM")
        put(460, "CN")
        put(455, "MO")
        put(414, "MM")
        put(619, "SL")
        put(450, "KR")
        put(634, "SD")
        put(434, "UZ")
        put(232, "AT")
        put(204, "NL")
        put(262, "DE")
        put(247, "LV")
        put(255, "UA")
    }
}
