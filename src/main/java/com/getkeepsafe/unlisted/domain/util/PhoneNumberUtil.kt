/*
 * Validates, normalizes and formats phone numbers, treating +1 (North American) numbers specially.
 * normalizePhoneNumber is the base step: it keeps only digits, '+', '#' and '*', or just trims and
 * lowercases text that has no digit. The supported and partial checks first pass
 * isValidPhoneNumber, then judge the normalized length and prefix. formatPhoneNumber returns text,
 * codes and non-+1 international numbers as given and sends the rest through formatUS.
 * formatContactNumber labels a number with its contact's name, plus its type when the contact has
 * several numbers.
 */
package com.getkeepsafe.unlisted.domain.util

import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumber
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumberType
import java.util.Locale

object PhoneNumberUtil {
    fun isSupportedPhoneNumber(number: String): Boolean {
        if (!isValidPhoneNumber(number)) {
            return false
        }

        val normalized = normalizePhoneNumber(number)
        return when {
            // A '+' form needs a leading 1 and 10 or 11 characters after the '+', e.g.
            // "+15551234567" is 12 long; without '+', 9 or 10 characters pass.
            normalized.length < 9 -> false
            normalized[0] == '+' -> normalized.length in 11..12 && normalized[1] == '1'
            else -> normalized.length in 9..10
        }
    }

    fun isValidPhoneNumber(number: String): Boolean {
        var foundDigit = false
        for (char in number) {
            when {
                char.isDigit() -> foundDigit = true

                // A '+' is allowed only before the first digit, so "+1 555" passes but "1+555"
                // fails.
                char == '+' && !foundDigit -> { }

                char == '+' && foundDigit -> return false

                char == ' ' -> { }

                char == '-' -> { }

                else -> return false
            }
        }

        // Empty or all-space input normalizes to "" and is rejected here.
        val normalized = normalizePhoneNumber(number)
        return normalized.isNotEmpty()
    }

    fun isPartialPhoneNumber(number: String): Boolean {
        if (!isValidPhoneNumber(number)) {
            return false
        }

        val normalized = normalizePhoneNumber(number)
        return when {
            // Too short to judge yet, e.g. "+" alone, so it still counts as partial.
            normalized.length < 2 -> true

            normalized[0] == '+' -> normalized[1] == '1'

            else -> true
        }
    }

    fun formatPhoneNumber(number: String,
                          removePrefix: Boolean = true): String {
        // Anything containing a letter is returned exactly as given.
        if (hasLetters(number)) {
            return number
        }

        val normalized = normalizePhoneNumber(number)
        return when {
            // Dial codes with '#' or '*' keep their original spacing and punctuation.
            normalized.contains('#') || normalized.contains('*') -> number

            // We will attempt to treat everything that isn't US as a bonafide number,
            // and codes should only have # and * signs
            normalized.length >= 2 && normalized[0] == '+' && normalized[1] != '1' -> normalized

            else -> formatUS(normalized, removePrefix)
        }
    }

    fun normalizePhoneNumber(number: String,
                             addPrefix: Boolean = false): String {
        // Input with no digit at all, such as a name, is only trimmed and lowercased rather than
        // stripped.
        val isPlainTextNumber = number.all { !it.isDigit() }
        if (isPlainTextNumber) {
            return number.trim().lowercase(Locale.getDefault())
        }

        val normalized = StringBuilder()
        for (char in number) {
            if (char.isDigit() ||
                    char == '+' ||
                    char == '#' ||
                    char == '*') {
                normalized.append(char)
            }
        }

        // With addPrefix, a result of two or more characters not starting with '+' gets "+1", e.g.
        // "5551234567" becomes "+15551234567".
        if (addPrefix && normalized.length > 1 && normalized[0] != '+') {
            normalized.insert(0, "+1")
        }

        return normalized.toString()
    }

    fun formatContactNumber(contact: Contact, phoneNumber: String): String {
        val contactNumber = getPhoneNumber(contact, phoneNumber)
        // Otherwise the lowercased type is appended after " - " to tell the contact's numbers
        // apart.
        return if (contactNumber.type == PhoneNumberType.UNKNOWN
                || contact.phoneNumbers.size <= 1) {
            contact.name

        } else {
            "${contact.name} - ${contactNumber.type.formatNumberType()}"
        }
    }

    /**
     * Compares stored numbers with the +1-prefixed normalized form, so only stored numbers in that
     * exact form match. With no match it builds an UNKNOWN-typed PhoneNumber.
     */
    private fun getPhoneNumber(contact: Contact, number: String): PhoneNumber {
        val normalized = normalizePhoneNumber(number, addPrefix = true)
        return contact.phoneNumbers.find { phoneNumber ->
            phoneNumber.number == normalized
        } ?: PhoneNumber(normalized, formatPhoneNumber(normalized), PhoneNumberType.UNKNOWN)
    }

    private fun PhoneNumberType.formatNumberType(): String {
        return if (this == PhoneNumberType.UNKNOWN) {
            ""
        } else {
            this.toString().lowercase(Locale.getDefault())
        }
    }

    private fun hasLetters(number: String): Boolean {
        for (char in number) {
            if (char.isLetter()) {
                return true
            }
        }

        return false
    }

    private fun formatUS(num: String,
                         removePrefix: Boolean = true): String {
        var formatted: String
        var number = num
        // With removePrefix true the "+1" is dropped entirely, e.g. "+15551234567" gives "(555)
        // 123-4567".
        val prefix = if (number.startsWith("+1")) {
            number = number.substring(2)
            if (removePrefix) {
                ""
            } else {
                "+1 "
            }
        } else {
            ""
        }

        // Fewer than three digits get no parentheses, e.g. "55" stays "55".
        if (number.length < 3) {
            return prefix + number
        }

        formatted = "$prefix(${number.substring(0, 3)})"

        if (number.length > 3) {
            // Math.min keeps the middle group valid for 4 or 5 digits, e.g. "55512" gives "(555)
            // 12".
            formatted += " ${number.substring(3, Math.min(6, number.length))}"
        }

        // All digits after the sixth go after the hyphen, even more than four.
        if (number.length > 6) {
            formatted += "-${number.substring(6)}"
        }

        return formatted
    }
}
