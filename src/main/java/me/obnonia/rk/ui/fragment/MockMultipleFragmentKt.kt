@file:JvmName("MockMultipleFragmentKt")

package me.obnonia.rk.ui.fragment

/**
 * Never stores a code twice, and deselecting removes every copy.
 */
internal fun updateMockChoiceSelection(
    selection: MutableList<String>,
    code: String,
    selected: Boolean
) {
    if (selected) {
        if (code !in selection) {
            selection.add(code)
        }
    } else {
        selection.removeAll { it == code }
    }
}

/**
 * Pick order does not matter: ["C", "A", "C"] becomes "AC", and an empty selection gives "".
 */
internal fun encodeMockChoiceSelection(selection: List<String>): String {
    return selection.distinct().sorted().joinToString(separator = "")
}
