package me.obnonia.rk.ui.activity

import androidx.recyclerview.widget.GridLayoutManager

/**
 * Positions listed in listOfTitle span 6 columns. Every other position spans 1.
 */
class SetDialogSpanSizeLookup(private val listOfTitle: List<Int>) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return if (listOfTitle.contains(position)) {
            6
        } else {
            1
        }
    }
}
