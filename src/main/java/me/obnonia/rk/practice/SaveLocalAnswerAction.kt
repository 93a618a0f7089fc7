/*
 * Saves a draft or submitted answer for one exercise in a protocol-1 local run and returns it. The
 * run must be the active local run for the scope. An earlier draft is reused only if it was made
 * against the same content revision, and a submitted answer is never overwritten. The answer and
 * the run's current exercise are written as revisions, and a submit also inserts a local-only
 * attempt row.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase
import java.util.UUID

internal class SaveLocalAnswerAction(
    private val run: PracticeRun,
    private val store: PracticeV2Store,
    private val scope: PracticeScope,
    private val body: PracticeContent,
    private val item: PracticeManifestItem,
    private val owner: String,
    private val value: String,
    private val submit: Boolean
) : (SQLiteDatabase) -> PracticeAnswer {
    override fun invoke(db: SQLiteDatabase): PracticeAnswer {
        require(run.protocolVersion == 1 && run.scopeKey == store.localScopeKey(scope) && body.exerciseOpenId == item.exerciseOpenId)
        // The active run id is kept in meta under localActive plus the scope key; a different id
        // means another run is active, and require throws IllegalArgumentException.
        require(store.meta(owner, "localActive:${store.localScopeKey(scope)}") == run.runId) { "练习轮次已切换，旧控件输入未保存" }
        require(value.length <= 16_000 && PracticeRevisionPolicy.localComplete(body)) { "原题不完整或输入超过16000字，原记录保留" }
        val previous = store.revision(
            owner,
            "LOCAL_ANSWER",
            "${run.runId}:${item.exerciseOpenId}",
            PracticeAnswer::class.java
        )
        check(previous?.submitted != true) { "此题已提交，原记录不可覆盖" }
        // A draft is accepted only with a known contentRevision equal to the new body's and an
        // original body that can still be read back.
        check(previous == null || previous.contentRevision != null && previous.contentRevision == body.contentRevision && store.originalBody(previous) != null) {
            "旧草稿原题未知或已变版，不能套用新选项"
        }
        // An existing draft keeps the body it was first answered against.
        val stored = previous?.let { store.originalBody(it) } ?: body
        // Grading uses the stored body's type, falling back to the manifest item's type; drafts
        // are always scored "UNGRADED".
        val score = if (submit) PracticeV2Store.grade(stored.type ?: item.type, stored.answer, value) else "UNGRADED"
        // Submitted text fills the second field and draft text the third, so exactly one of them
        // is set.
        val answer = PracticeAnswer(
            item.exerciseOpenId,
            if (submit) value else null,
            if (!submit) value else null,
            score,
            stored.contentRevision,
            submit,
            store.gson.toJson(stored)
        )
        store.putRevision(db, owner, "LOCAL_ANSWER", "${run.runId}:${item.exerciseOpenId}", answer)
        store.putRevision(
            db, owner, "LOCAL_RUN", run.runId,
            run.copy(currentExerciseId = item.exerciseOpenId)
        )
        if (submit) {
            val attempt =
                mapOf("localOnly" to true, "attemptId" to UUID.randomUUID().toString(), "runId" to run.runId, "subjectOpenId" to scope.subject, "exerciseOpenId" to item.exerciseOpenId, "answer" to answer, "body" to stored)
            db.execSQL(
                "INSERT INTO attempt(owner,id,payload) VALUES(?,?,?)",
                arrayOf(owner, attempt["attemptId"], store.gson.toJson(attempt))
            )
        }
        return answer
    }
}
