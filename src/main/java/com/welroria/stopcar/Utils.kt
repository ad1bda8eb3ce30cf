/*
 * Helpers for localized text: one picks a plural form for a count, the other looks up translation
 * strings and substitutes @-prefixed arguments.
 */
package com.welroria.stopcar

object Utils {

    /**
     * The number is prepended with no separator, so any space must be part of the form string. For
     * example, 12 gives third, 21 gives first and 3 gives second.
     */
    fun formatNumberLocale(
        number: Int,
        first: String,
        second: String,
        third: String,
    ): String {

        // 10..19, 110..119 ... take third. Negatives land here too.
        if (floor(number % 100 / 10.0) != 0 && floor(number % 100 / 10.0) <= 1) {
            // 10..19, 110..119 ...
            return number.toString() + third
        }

        return if (number % 10 == 1) {
            // 1, 21, 31 ...
            number.toString() + first
        } else if (number % 10 in 2..4) {
            // 2..4, 22..24 ...
            number.toString() + second
        } else {
            // 0, 5..9, 20, 25..30 ...
            number.toString() + third
        }
    }

    private fun floor(number: Number): Int = kotlin.math.floor(number.toDouble()).toInt()

    fun localized(code: String, locale: String, arguments: Map<String, String>): String {
        var code = code
        // Falls back to the fallback_locale table, then to the key itself.
        AppTranslations.keys[locale]?.get(code)?.let {
            code = it
        } ?: run {
            AppTranslations.keys[AppTranslations.fallback_locale]?.get(code)?.let {
                code = it
            }
        }
        // The longest keys are replaced first, so a key like @x cannot overwrite part of a longer
        // @xy.
        for (arg in arguments.entries.sortedBy { -it.key.length }) {
            code = code.replace("@" + arg.key, arg.value)
        }
        return code
    }

}
