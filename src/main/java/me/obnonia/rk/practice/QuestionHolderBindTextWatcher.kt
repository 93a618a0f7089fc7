/*
 * Saves free-text answers as the user types: each accepted change copies the whole field into the
 * shared answer buffer and saves it, without a completion callback. Unlike option taps, it does
 * not wait for in-flight writes or check saveFailed.
 */
package me.obnonia.rk.practice

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class QuestionHolderBindTextWatcher(
    private val updatingInput: Ref.BooleanRef,
    private val activity: SequentialPracticeV2Activity,
    private val data: PracticeManifestItem,
    private val current: StringBuilder,
    private val question: PracticeContent,
    private val renderedRun: PracticeRun,
    private val binding: Long,
    private val holder: SequentialPracticeV2Activity.QuestionHolder,
    private val position: Int
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Changes made while updatingInput is set are ignored, so text the code writes into the
        // field is not saved back; stale bindings, recite mode and pending submits also block
        // saving.
        if (!updatingInput.element &&
            SequentialPracticeV2Activity.QuestionHolder.currentBinding(
                activity,
                binding,
                holder,
                position,
                renderedRun
            ) &&
            !activity.recite &&
            !activity.pendingSubmits.contains(data.exerciseOpenId)
        ) {
            // A submitted answer is not overwritten by later typing.
            if (activity.answers[data.exerciseOpenId]?.submitted == true) return
            current.clear()
            current.append(s)
            // The fourth argument is false and the callback null, so feedback is not refreshed
            // after these saves.
            activity.save(
                data,
                question,
                current.toString(),
                false,
                renderedRun.runId,
                null
            )
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
