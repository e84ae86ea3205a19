/*
 * Formats and validates phone numbers against a country code and an optional regex that callers
 * pass in a map, and checks PIN length.
 */
package com.quaravex.nitro.tools

import android.util.Patterns
import java.util.regex.Pattern

object PhoneUtils {
    // Prefixes the country code unless the number already starts with it
    fun formatPhoneNumber(phoneNumber: String, data: HashMap<String, Any>): String {
        // Numbers shorter than two characters fail here and leave this null, so they are returned
        // unchanged.
        val areaCode = runCatching {  "" + phoneNumber[0] + phoneNumber[1] }.getOrNull()
        val currentCountryCode = data["countryCode"]?.toString()
        return if (currentCountryCode.isNullOrEmpty() ||
            phoneNumber.startsWith(currentCountryCode) || areaCode.isNullOrEmpty()
        ) phoneNumber
        else "$currentCountryCode$phoneNumber"
    }

    fun isValidPhoneNumber(phoneNumber: String, data: HashMap<String, Any>): Boolean {
        // A "pattern" entry replaces the platform phone pattern, and matches() needs the whole
        // number to fit it.
        val pattern: Pattern? =
            data["pattern"]?.let { Pattern.compile(it.toString()) } ?: Patterns.PHONE
        return pattern?.matcher(phoneNumber)?.matches() == true
    }

    /**
     * Only the length is checked: 4 to 6 characters inclusive.
     */
    fun isValidPin(pin: String) = pin.length in 4..6
}
