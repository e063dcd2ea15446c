/*
 * Replaces listed words, in any case, with equally long runs of asterisks. Word boundaries leave
 * longer words such as Dickens untouched.
 */
package com.ixbelor.pro.utils

/**
 * Masks rude words of titles.
 */
object WordFilter {
    private val words = listOf("fuck", "shit", "bitch", "bastard", "asshole", "dick", "cunt")
    private val pattern = Regex("\\b(${words.joinToString("|")})\\b", RegexOption.IGNORE_CASE)

    fun filterString(text: String): String = pattern.replace(text) { "*".repeat(it.value.length) }
}
