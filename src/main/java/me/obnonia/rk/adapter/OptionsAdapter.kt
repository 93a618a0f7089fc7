/*
 * Renders the answer options of one question in a RecyclerView and restyles them as the user picks
 * options and as answers are revealed. The selection methods (setSingle, setMockSingle,
 * setMultiple) change isSelected on the shared dataList, then refreshFeedback sends a range change
 * that carries a private payload token. onBindViewHolder recognises that token and rebinds only
 * the styles, the missed marker and the click handlers, leaving the HTML content untouched, while
 * a full bind through bindData also reloads the content. bindOption picks the style from the mock
 * and multiple constructor flags plus the showAns and multipleRecite state, and showAns also swaps
 * in a no-op listener so the options lock.
 */
package me.obnonia.rk.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import me.obnonia.rk.R
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.bean.engbeans.OptionBean
import me.obnonia.rk.util.HtmlFromUtils
import me.obnonia.rk.util.OptionFeedbackPolicy
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

class OptionsAdapter(
    val activity: BaseActivity,
    mRecyclerView: RecyclerView,
    val dataList: MutableList<OptionBean>,
    layoutId: Int,
    private val isMock: Boolean = false,
    private val isMultiple: Boolean = false
) : RecyclerViewAdapter<OptionBean>(mRecyclerView, dataList, layoutId) {

    /**
     * Receives the view and the position that bindOption was given; while null, taps do nothing.
     */
    private var itemListener: ((view: View, position: Int) -> Unit)? = null
    /**
     * Passed to OptionFeedbackPolicy.showMissed; it is set through setMultipleRecite or
     * showAns(recite) and only shows on the next bind.
     */
    private var multipleRecite = false
    /**
     * Once true it is never reset here, so correct options stay painted on every later bind.
     */
    private var showAns = false
    /**
     * Identity token: onBindViewHolder compares payloads by reference (!==), so only this exact
     * object triggers the light style-only rebind.
     */
    private val feedbackPayload = Any()

    override fun bindData(holder: ViewHolder?, data: OptionBean?, position: Int) {
        bindOption(holder, data, position, bindContent = true)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Adapter positions include header rows; with one header, adapter position 3 maps to
        // dataList index 2.
        val dataPosition = position - getHeaderCount()
        if (payloads.isNotEmpty()) {
            // Any foreign payload hands the whole bind back to the base class instead of mixing
            // the two behaviours.
            if (payloads.any { it !== feedbackPayload }) {
                super.onBindViewHolder(holder, position, payloads)
                return
            }
            // Positions outside the data, such as headers or a list that has shrunk, fall through
            // to the normal bind below.
            if (dataPosition in dataList.indices) {
                // bindContent = false keeps the HTML already rendered and only updates styles, the
                // marker and the listeners.
                bindOption(holder, dataList[dataPosition], dataPosition, bindContent = false)
                return
            }
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    private fun bindOption(
        holder: ViewHolder?,
        data: OptionBean?,
        position: Int,
        bindContent: Boolean
    ) {
        // Returns silently on a missing holder or item, so nothing on the row is reset in that
        // case.
        if (holder == null || data == null) return
        val ll = holder.getView<ConstraintLayout>(R.id.item_option_view)
        val optionCode = holder.getView<TextView>(R.id.option_code)
        val tvContent = holder.getView<TextView>(R.id.option_content)
        val divider = holder.getView<ImageView>(R.id.divider)
        val missedMark = holder.getView<ImageView>(R.id.option_lx)

        // Recomputed on every bind, payload binds included, so the marker follows changes to
        // showAns and to the selection.
        missedMark.visibility = if (OptionFeedbackPolicy.showMissed(
                isMultiple,
                showAns,
                data.isRight,
                data.isSelected,
                multipleRecite
            )
        ) View.VISIBLE else View.GONE

        // 给选项赋值
        optionCode.text = data.code
        // Skipped on payload binds so the HTML is not parsed again on every selection change.
        if (bindContent) {
            // Reset rich text first, since RecyclerView recycles this ViewHolder.
            tvContent.text = ""
            tvContent.setTag(R.id.html_content_tag, null)
            HtmlFromUtils.setTextFromHtmlForOptions(activity, tvContent, data.content)
        }

        // 显示正确答案
        if (showAns) {
            // This pre-colouring is overwritten by the selected or unselected branch below, which
            // decides the final look.
            if (data.isRight) {
                setRightOptionColor(ll, optionCode, tvContent, divider)
            } else {
                setNormalOptionColor(ll, optionCode, tvContent, divider)
            }
        }
        // 考试模式默认被选中 样式不一样
        if (data.isSelected) {
            // In mock mode a selected option is never judged; single and multiple both end in the
            // blue selected style.
            if (isMock) {
                if (isMultiple) {
                    setMultipleOptionColor(ll, optionCode, tvContent, divider)
                } else {
                    setMockOptionColor(ll, optionCode, tvContent, divider)
                }
            } else {
                // Multiple choice shows the selected style first and turns right or wrong only
                // after answers are shown.
                if (isMultiple) {
                    setMultipleOptionColor(ll, optionCode, tvContent, divider)
                    if (showAns) {
                        if (data.isRight) {
                            setRightOptionColor(ll, optionCode, tvContent, divider)
                        } else {
                            setWrongOptionColor(ll, optionCode, tvContent, divider)
                        }
                    }
                } else {
                    // Single choice outside mock mode judges the pick at once, whether or not
                    // showAns is set.
                    if (data.isRight) {
                        setRightOptionColor(ll, optionCode, tvContent, divider)
                    } else {
                        setWrongOptionColor(ll, optionCode, tvContent, divider)
                    }
                }
            }
        } else {
            // Unselected options always start from the neutral style, so a recycled row loses any
            // earlier colours.
            setNormalOptionColor(ll, optionCode, tvContent, divider)
            // Once answers are shown, correct options the user did not pick are painted as right
            // too.
            if (isMultiple) {
                if (showAns && data.isRight) {
                    if (multipleRecite) setRightOptionColor(ll, optionCode, tvContent, divider)
                    else setRightOptionColor(ll, optionCode, tvContent, divider)

                }
            } else {
                if (showAns && data.isRight) {
                    setRightOptionColor(ll, optionCode, tvContent, divider)
                }
            }

        }
        // itemListener is read at click time, so replacing it later, as notClickable does, takes
        // effect without a rebind.
        ll.setOnClickListener {
            if (itemListener != null) {
                itemListener?.invoke(it, position)
            }
        }
        // Taps on the content go through the row, so both areas report the same position.
        tvContent.setOnClickListener {
            // 将内容区域的点击转发给选项
            ll.performClick()
        }
    }

    fun setItemListener(listener: (view: View, position: Int) -> Unit) {
        this.itemListener = listener
    }

    /**
     * Locks the options with a no-op listener; the row click handlers stay attached but do
     * nothing.
     */
    fun notClickable() {
        setItemListener { _, _ -> }
    }

    /**
     * Clears every selection, picks one and reveals the answers, which also locks further taps;
     * position must be a valid dataList index.
     */
    fun setSingle(position: Int) {
        for (data in dataList) {
            data.setSelected(false)
        }
        dataList[position].setSelected(true)
        showAns()
    }

    /**
     * Selects one option like setSingle but reveals nothing, so the user can still change the
     * pick.
     */
    fun setMockSingle(position: Int) {
        for (data in dataList) {
            data.setSelected(false)
        }
        dataList[position].setSelected(true)
        refreshFeedback()
    }

    /**
     * Toggles one option and returns its new state: an unselected option becomes selected and true
     * is returned.
     */
    fun setMultiple(position: Int): Boolean {
        dataList[position].setSelected(!dataList[position].isSelected())
        refreshFeedback()
        return dataList[position].isSelected()
    }

    fun showAns() {
        showAns = true
        notClickable()
        refreshFeedback()
    }

    /**
     * The range starts after the headers and covers every option; an empty list skips the call.
     */
    private fun refreshFeedback() {
        if (dataList.isNotEmpty()) {
            notifyItemRangeChanged(getHeaderCount(), dataList.size, feedbackPayload)
        }
    }

    /**
     * The recite flag must be set first, because showAns triggers the rebind that reads it.
     */
    fun showAns(recite: Boolean) {
        setMultipleRecite(recite)
        showAns()
    }

    fun setMultipleRecite(multipleRecite: Boolean) {
        this.multipleRecite = multipleRecite
    }


    /**
     * 设置选项默认状态
     */
    private fun setNormalOptionColor(
        ll: ConstraintLayout,
        tvCode: TextView,
        tvOption: TextView,
        divider: ImageView
    ) {
        // Clears the icon background that the other styles put on the code view; the letter itself
        // comes back because bindOption sets it before styling.
        divider.setImageResource(R.drawable.divider_darkgrey)
        ll.setBackgroundResource(R.drawable.btn_option_normal)
        tvCode.setBackgroundColor(Color.TRANSPARENT)
        tvCode.setTextColor(
            ContextCompat.getColor(
                tvCode.getContext(),
                R.color.col_222
            )
        )
        tvOption.setTextColor(
            ContextCompat.getColor(
                tvOption.getContext(),
                R.color.col_222
            )
        )
        tvOption.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
    }

    /**
     * 设置选项反显正确答案
     */
    private fun setRightOptionColor(
        ll: ConstraintLayout,
        tvCode: TextView,
        tvOption: TextView,
        divider: ImageView
    ) {
        divider.setImageResource(R.drawable.divider_right)
        ll.setBackgroundResource(R.drawable.btn_option_right)
        tvCode.setBackgroundResource(R.mipmap.icon_option_right)
        tvCode.setTextColor(Color.parseColor("#FFFFFF"))
        tvOption.setTextColor(Color.parseColor("#04C785"))
        tvOption.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
        // Removing the letter leaves only the icon background; the letter returns on the next
        // bind, since bindOption sets it again.
        tvCode.setText("")
    }

    /**
     * 设置选项错误样式
     */
    private fun setWrongOptionColor(
        ll: ConstraintLayout,
        tvCode: TextView,
        tvOption: TextView,
        divider: ImageView
    ) {
        divider.setImageResource(R.drawable.divider_wrong)
        ll.setBackgroundResource(R.drawable.btn_option_wrong)
        tvCode.setBackgroundResource(R.mipmap.icon_option_wrong)
        tvCode.setTextColor(Color.parseColor("#FFFFFF"))
        tvOption.setTextColor(Color.parseColor("#E94A48"))
        tvOption.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
        // As in the right style, the letter is removed here and restored on the next bind.
        tvCode.setText("")
    }

    /**
     * 模拟考试的选项样式
     */
    private fun setMockOptionColor(
        ll: ConstraintLayout,
        tvCode: TextView,
        tvOption: TextView,
        divider: ImageView
    ) {
        // A mock selection reuses the multiple-choice selected style unchanged.
        setMultipleOptionColor(ll, tvCode, tvOption, divider)
    }

    /**
     * 设置多选选项选中状态
     */
    private fun setMultipleOptionColor(
        ll: ConstraintLayout,
        tvCode: TextView,
        tvOption: TextView,
        divider: ImageView
    ) {
        // Unlike the right and wrong styles, this keeps the option letter, drawn in white over the
        // icon.
        divider.setImageResource(R.drawable.divider_darkgrey)
        ll.setBackgroundResource(R.drawable.btn_option_multiple)
        tvCode.setBackgroundResource(R.drawable.icon_option_multiple)
        tvCode.setTextColor(Color.parseColor("#FFFFFF"))
        tvOption.setTextColor(Color.parseColor("#4185F6"))
        tvOption.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
    }

    private fun parseHtml(data: String): Spanned {
        return HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)
    }
}
