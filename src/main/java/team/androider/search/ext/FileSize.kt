/*
 * Formats a byte count with a 1024-based unit and at most one decimal.
 */
package team.androider.search.ext

import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

/**
 * Bytes as a size for people, e.g. 1572864 as "1.5 MB".
 */
fun Long.toFileSize(): String {
    if (this <= 0) return "0 B"
    // The unit is the whole part of log base 1024, capped at TB. 1572864 gives 2.06, so MB and
    // 1.5; 1024^5 bytes show as 1,024 TB.
    val group = (log10(toDouble()) / log10(1024.0)).toInt().coerceAtMost(UNITS.size - 1)
    return DecimalFormat("#,##0.#").format(this / 1024.0.pow(group)) + " " + UNITS[group]
}
