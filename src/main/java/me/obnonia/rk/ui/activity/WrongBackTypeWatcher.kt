/*
 * Trims overlong feedback type text and mirrors it into a shared holder: after each edit the
 * builder is emptied, text from index limit onward is cut once length reaches 50, and the result
 * is stored in type.element for the caller to read.
 */
package me.obnonia.rk.ui.activity

import android.text.Editable
import android.text.Selection
import android.text.TextWatcher

import kotlin.jvm.internal.Ref

/**
 * “错题反馈”类型输入框文本改变监听类
 */
class WrongBackTypeWatcher(
    private val typeTem: StringBuilder,
    private val limit: Int,
    private val type: Ref.ObjectRef<String?>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        typeTem.setLength(0)
        val length = s!!.length
        if (length >= 50) {
            val selEndIndex = Selection.getSelectionEnd(s)
            s.delete(limit, length)
            // The cursor moves left by the number of removed characters, e.g. length 60, limit 50
            // and cursor 55 give 45; a result of zero or below puts it at 0.
            val off = selEndIndex - (length - limit)
            if (off > 0) {
                Selection.setSelection(s, off)
            } else {
                Selection.setSelection(s, 0)
            }
        }
        typeTem.append(s)
        type.element = typeTem.toString()
    }
}
