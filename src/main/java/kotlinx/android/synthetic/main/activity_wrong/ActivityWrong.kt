/*
 * View lookups for the activity_wrong layout, written as Activity extension properties. Each read
 * calls requireViewById again with no caching, and it throws IllegalArgumentException when the id
 * is absent instead of returning null. Activity.requireViewById needs API level 28.
 */
package kotlinx.android.synthetic.main.activity_wrong

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.obnonia.rk.R

val Activity.wrong_empty: View get() = requireViewById(R.id.wrong_empty)
val Activity.wrong_head: View get() = requireViewById(R.id.wrong_head)
val Activity.wrong_text: View get() = requireViewById(R.id.wrong_text)
/**
 * Typed as RecyclerView, so a view of another class under this id fails with ClassCastException on
 * read.
 */
val Activity.ctb_listview: RecyclerView get() = requireViewById(R.id.ctb_listview)
val Activity.wrong_num: TextView get() = requireViewById(R.id.wrong_num)
val Activity.wrong_recent_num: TextView get() = requireViewById(R.id.wrong_recent_num)
val Activity.wrong_recent_btn: View get() = requireViewById(R.id.wrong_recent_btn)
val Activity.wrong_num_btn: View get() = requireViewById(R.id.wrong_num_btn)
val Activity.wrong_empty_button: View get() = requireViewById(R.id.wrong_empty_button)
