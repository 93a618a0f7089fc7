/*
 * Formats every item string as a single question mark, ignoring its content.
 */
package me.obnonia.rk.practice

internal object PlaceholderFormatter : (String) -> CharSequence {
    override fun invoke(item: String): CharSequence = "?"
}
