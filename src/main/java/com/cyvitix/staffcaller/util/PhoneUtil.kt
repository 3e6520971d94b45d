/*
 * Formats phone numbers for display: 5559876543 becomes ••••••6543, and four or fewer characters
 * show unchanged.
 */
package com.cyvitix.staffcaller.util

object PhoneUtil {
    /** Masks all but the last four characters, so only the tail of a number is shown. */
    fun maskLast4(number: String): String =
        if (number.length <= 4) number else "•".repeat(number.length - 4) + number.takeLast(4)
}
