/*
 * Saves a draft or submitted answer for one exercise in a protocol-3 run as a versioned context.
 * An existing context is reused only if it is not submitted and matches the expected context id,
 * snapshot and content revision. Each save bumps the generation, writes the context, head and run
 * metadata, and updates the run. A submit also adds an attempt row and queues a SUBMIT_ANSWER
 * event.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase
import java.util.UUID

internal class SaveRevisionAnswerAction(
    private val run: PracticeRun,
    private val scope: PracticeScope,
    private val body: PracticeContent,
    private val item: PracticeManifestItem,
    private val value: String,
    private val store: PracticeV2Store,
    private val owner: String,
    private val expectedContextId: String?,
    private val submit: Boolean
) : (SQLiteDatabase) -> PracticeAnswer {
    override fun invoke(db: SQLiteDatabase): PracticeAnswer {
        require(run.protocolVersion == 3 && run.scopeKey == scope.key && body.exerciseOpenId == item.exerciseOpenId) {
            "原题或练习范围不匹配"
        }
        require(value.length <= 16_000) { "答案超过16000字，原输入未删除" }
        val previous = store.context(owner, run.runId, item.exerciseOpenId)
        check(previous == null || !previous.answer.submitted) { "此上下文已提交，不能覆盖原记录" }
        check(
            previous == null || expectedContextId == null ||
                previous.answer.contentContextId == expectedContextId
        ) { "题面上下文已切换，原输入未覆盖新上下文" }
        check(previous == null || previous.answer.snapshotRef == body.snapshotRef && previous.answer.contentRevision == body.contentRevision) {
            "题面上下文已切换，原输入未覆盖新版"
        }
        // An existing context keeps its own body, so a later submit is graded against the content
        // the draft started with.
        val stored = previous?.body ?: body
        require(previous == null || previous.answer.snapshotRef == stored.snapshotRef && previous.answer.contentRevision == stored.contentRevision) {
            "原修订缺失，请先恢复原题"
        }
        require(PracticeRevisionPolicy.complete(stored) && !stored.snapshotRef.isNullOrBlank() && !stored.grantId.isNullOrBlank()) {
            "原题缺少服务端授权，保留历史后请重新选择"
        }
        // The context id comes from the previous context, else the caller's expected id, else a
        // new random UUID.
        val contextId = previous?.answer?.contentContextId ?: expectedContextId ?: UUID.randomUUID().toString()
        val score = if (submit) {
            PracticeV2Store.grade(stored.type ?: item.type, stored.answer, value)
        } else {
            "UNGRADED"
        }
        val answer = PracticeAnswer(item.exerciseOpenId, if (submit) value else null, if (!submit) value else null, score, stored.contentRevision, submit, store.gson.toJson(stored), contextId, stored.snapshotRef, stored.grantId)
        // Generation counts saves per context: the first save is 1 and the next is 2.
        val generation = (previous?.generation ?: 0L) + 1L
        // A submit sets materialized to the generation and firstDirty to 0. A draft keeps the old
        // materialized value, and keeps firstDirty only while the previous generation differs from
        // materialized; otherwise it uses the current time. For example, after a submit at
        // generation 2, materialized 2, the next draft gets a fresh firstDirty.
        val context = PracticeContext(
            answer = answer.copy(resultSnapshot = null),
            body = stored,
            generation = generation,
            materialized = if (submit) generation else previous?.materialized ?: 0L,
            firstDirty = if (submit) 0L else previous?.takeIf { it.generation != it.materialized }?.firstDirty
                ?: System.currentTimeMillis()
        )
        store.putRevision(db, owner, "CONTEXT", contextId, context)
        // The head3 meta maps run and exercise to this context id, and contextRun maps the id back
        // to the run.
        store.putMeta(db, owner, "head3:${run.runId}:${item.exerciseOpenId}", contextId)
        store.putMeta(db, owner, "contextRun:$contextId", run.runId)
        store.putRevision(
            db, owner, "RUN", run.runId,
            run.copy(currentExerciseId = item.exerciseOpenId)
        )
        if (submit) {
            // The sequence number is taken inside the same database callback, and the event gets a
            // fresh attempt id, the raw value and the client score before it is stored and queued.
            val contextEvent = store.contextEvent(run, scope, context, "SUBMIT_ANSWER", store.nextSeq(db))
            val event = contextEvent.copy(
                attemptId = UUID.randomUUID().toString(),
                answer = value,
                clientResult = score
            )
            db.execSQL(
                "INSERT INTO attempt(owner,id,payload) VALUES(?,?,?)",
                arrayOf(owner, event.attemptId, store.gson.toJson(event))
            )
            store.queue(db, owner, event)
        }
        return answer
    }
}
