/*
 * Renders one question's answer state on invoke: restores the answer text, locks input once
 * submitted, adds the analysis panel, and for the visible page wires the activity's primary button
 * and collection binding.
 */
package me.obnonia.rk.practice

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import me.obnonia.rk.R
import me.obnonia.rk.practice.SequentialPracticeV2Activity.QuestionHolder

/**
 * Ref parameters are read through element at each invoke, so whatever they hold at that moment is
 * what gets used.
 */
internal class BindRenderAction(
    private val activity: SequentialPracticeV2Activity, private val binding: Long, private val holder: QuestionHolder,
    private val renderedRun: PracticeRun, private val position: Int, private val data: PracticeManifestItem,
    private val current: StringBuilder, private val answerInput: Ref.ObjectRef<EditText?>, private val inputViews: List<View>,
    private val submitAnswer: Ref.ObjectRef<View?>, private val paintChoices: Ref.ObjectRef<() -> Unit>,
    private val legacyHint: Ref.ObjectRef<TextView?>, private val analysis: Ref.ObjectRef<LinearLayout?>,
    private val body: LinearLayout, private val question: PracticeContent, private val primaryAction: Ref.ObjectRef<() -> Unit>,
    private val updatingInput: Ref.BooleanRef
) : () -> Unit {
    // Only renders while this holder is still bound to the same run and position.
    override fun invoke() { if (activity.valid() && binding == holder.bindingGeneration &&
        activity.run?.runId == renderedRun.runId && holder.adapterPosition == position) {
        // Text priority is pending edit, saved answer, draft, then the existing current text; a
        // pending "B" beats a saved "A".
        val answer = activity.answers[data.exerciseOpenId]; val text = activity.pendingEdits[data.exerciseOpenId] ?: answer?.answer ?: answer?.draftAnswer ?: current.toString()
        // setText runs only when the text differs, with updatingInput raised around it to mark the
        // write as programmatic.
        current.clear(); current.append(text); answerInput.element?.takeIf { field -> if (field.text.toString() != text) { updatingInput.element = true; field.setText(text); updatingInput.element = false; true } else false }
        // Recite mode counts as submitted, so input stays locked even without any saved answer.
        val submitted = answer?.submitted == true || activity.recite; inputViews.forEach { it.isEnabled = !submitted && QuestionHolder.bindCanAnswer(activity, data, question) }
        submitAnswer.element?.isEnabled = !submitted && QuestionHolder.bindCanAnswer(activity, data, question); submitAnswer.element?.visibility = if (submitted) View.GONE else View.VISIBLE
        // The legacy hint hides only for a real submission, not for recite mode alone.
        paintChoices.element.invoke(); legacyHint.element?.visibility = if (answer?.submitted == true) View.GONE else View.VISIBLE
        // analysis.element keeps the panel to one copy; it is detached from its inflated parent
        // before addView because a view can have only one parent. Unknown clientResult values get
        // the saved-but-ungraded heading.
        if (submitted && analysis.element == null) { activity.layoutInflater.inflate(R.layout.fragment_single_type, body, false).findViewById<LinearLayout>(R.id.linearLayout).also { panel -> (panel.parent as ViewGroup).removeView(panel); panel.visibility = View.VISIBLE; panel.findViewById<View>(R.id.contentLayout).visibility = View.GONE; panel.findViewById<TextView>(R.id.tv_pinfen).apply { setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_stlx_stjx_normal, 0, 0, 0); this.text = if (activity.recite) "试题解析" else when (answer?.clientResult) { "CORRECT" -> "回答正确 · 试题解析"; "WRONG" -> "回答错误 · 试题解析"; else -> "答案已保存 · 未自动判分" } }; PracticeImages.setText(activity, panel.findViewById(R.id.tvAnalyse), "正确答案：${question.answer.orEmpty()}<br/>${question.analysis.orEmpty()}", AnalysisImagesVisible(activity, position)); body.addView(panel); analysis.element = panel } }
        // Only the visible page drives the shared primary button, refreshing it at once and
        // binding collection with a staleness check.
        if (position == activity.pager.currentItem) { activity.primaryClick = primaryAction.element; activity.refreshPrimary = PrimaryStateRefresh(current, activity, data, position, question, binding, holder, renderedRun); activity.refreshPrimary?.invoke(); activity.bindCollection(data, activity.content[data.exerciseOpenId], RenderCurrentBindingCheck(activity, binding, holder, position, renderedRun)) }
    } }
}
