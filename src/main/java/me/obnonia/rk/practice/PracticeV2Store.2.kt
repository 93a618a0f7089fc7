package me.obnonia.rk.practice

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import java.util.UUID

class PracticeV2Store(context: Context, name: String, version: Int) :
    SQLiteOpenHelper(context, name, null, version) {

    private val gson = Gson()

    fun saveAnswer(
        owner: String,
        subject: String,
        run: PracticeRun,
        item: PracticeManifestItem,
        provided: PracticeContent?,
        value: String,
        submit: Boolean
    ): PracticeAnswer = transaction { db ->
        val previous = answer(owner, run.runId, item.exerciseOpenId)
        // A submitted answer is final: this throws before anything is written, so the stored
        // submission is never replaced.
        if (previous?.submitted == true) error("此上下文已提交，不能覆盖原记录")
        // A draft's stored snapshot takes priority over `provided` if it parses and has a
        // non-blank question, so the draft keeps the question text it was written against. An
        // unparseable snapshot falls back to `provided` instead of failing.
        val content = previous?.resultSnapshot?.let {
            runCatching { gson.fromJson(it, PracticeContent::class.java) }.getOrNull()
        }?.takeIf { !it.question.isNullOrBlank() } ?: provided
        // This only rejects a stored revision when the snapshot could not be reused and `provided`
        // carries a different revision. It throws before any write, so the old draft stays.
        require(previous?.contentRevision == null || previous.contentRevision == content?.contentRevision) {
            "旧草稿修订不匹配，原值已保留"
        }
        // Drafts are never graded. Only a submit calls `grade` against the content's standard
        // answer.
        val verification = if (!submit) "UNGRADED" else grade(item.type, content?.answer, value)
        val result = if (submit) mapOf("question" to content?.question,
            "optionA" to content?.optionA,
            "optionB" to content?.optionB,
            "optionC" to content?.optionC,
            "optionD" to content?.optionD,
            "optionE" to content?.optionE,
            "optionF" to content?.optionF,
            "standardAnswer" to content?.answer,
            "selectedOptions" to selectedOptions(content, value),
            "verification" to verification) else null
        // A draft stores the full content so later saves can reuse it. A submit stores the graded
        // result map instead. Null content serialises to "null", which reads back as null and
        // falls back to `provided`.
        val resultSnapshot = if (!submit) gson.toJson(content) else result?.let(gson::toJson)
        val newValue = PracticeAnswer(
            exerciseOpenId = item.exerciseOpenId,
            submittedAnswer = if (submit) value else null,
            draftAnswer = if (submit) null else value,
            verificationStatus = verification,
            contentRevision = content?.contentRevision,
            submitted = submit,
            resultSnapshot = resultSnapshot
        )
        // The event carries the result map, which is null for drafts, not the draft's content
        // snapshot.
        val event = PracticeEvent(
            eventId = UUID.randomUUID().toString(),
            eventType = if (submit) "SUBMIT_ANSWER" else "SAVE_DRAFT",
            deviceSeq = nextSeq(db),
            runId = run.runId,
            subjectOpenId = subject,
            manifestId = run.manifestId,
            layerOpenId = item.layerOpenId,
            exerciseOpenId = item.exerciseOpenId,
            attemptId = if (submit) UUID.randomUUID().toString() else null,
            submittedAnswer = if (submit) value else null,
            draftAnswer = if (submit) null else value,
            contentRevision = content?.contentRevision,
            verificationStatus = verification,
            resultSnapshot = result,
            cursorExerciseOpenId = item.exerciseOpenId
        )
        // SQLite's OR REPLACE swaps out any row that clashes on a unique key, so each save
        // overwrites the previous draft row. `seq` ties the row to this event's sequence number.
        db.execSQL(
            "INSERT OR REPLACE INTO answer(owner,run,exercise,payload,seq) VALUES(?,?,?,?,?)",
            arrayOf(owner, run.runId, item.exerciseOpenId, gson.toJson(newValue), event.deviceSeq)
        )
        // Each submit records its attempt under a fresh `attemptId`.
        if (submit) db.execSQL(
            "INSERT INTO attempt(owner,id,payload) VALUES(?,?,?)",
            arrayOf(owner, event.attemptId, gson.toJson(event))
        )
        db.execSQL("UPDATE run SET cursor=? WHERE owner=? AND id=?", arrayOf(item.exerciseOpenId, owner, run.runId))
        queue(db, owner, event)
        newValue
    }

    fun cursor(owner: String, subject: String, run: PracticeRun, exercise: String) =
        transaction { db ->
            db.execSQL("UPDATE run SET cursor=? WHERE owner=? AND id=?", arrayOf(exercise, owner, run.runId))
            queue(db, owner, PracticeEvent(UUID.randomUUID().toString(), "SEARCH_POINTER", nextSeq(db),
                run.runId, subject, run.manifestId, exerciseOpenId = exercise))
        }

    fun collection(
        owner: String,
        subject: String,
        run: PracticeRun,
        item: PracticeManifestItem,
        target: Boolean
    ) = transaction { db ->
        putMeta(db, owner, "collect:${item.exerciseOpenId}", target.toString())
        // The collection flag is keyed only by exercise, so it applies across runs. The scope is
        // SUBJECT when the run has no layer, otherwise LAYER.
        queue(db, owner, PracticeEvent(UUID.randomUUID().toString(), "SET_COLLECTION", nextSeq(db),
            run.runId, subject, run.manifestId,
            if (run.layerOpenId == null) "SUBJECT" else "LAYER",
            run.scopeKey.orEmpty(), item.exerciseOpenId, item.layerOpenId,
            collectionTarget = target,
            protocolVersion = PracticeRevisionPolicy.protocol(run.protocolVersion),
            businessMode = run.businessMode ?: "SEQUENTIAL"))
    }

    fun pending(owner: String, subject: String? = null): List<PracticeEvent> {
        // Pending events, skipping those whose run creation or context switch was rejected
        val sql = buildString {
            append("SELECT payload FROM outbox o WHERE owner=? AND status='PENDING'")
            append(" AND NOT EXISTS (SELECT 1 FROM outbox failed WHERE failed.owner=o.owner")
            append(" AND failed.run=o.run AND failed.event_type='CREATE_RUN'")
            append(" AND failed.status IN ('CONFLICT','REJECTED'))")
            append(" AND NOT EXISTS (SELECT 1 FROM outbox failed WHERE failed.owner=o.owner")
            append(" AND failed.context=o.context AND failed.event_type='SWITCH_CONTENT_CONTEXT'")
            append(" AND failed.status IN ('CONFLICT','REJECTED'))")
            // This matches the serialised JSON text, so it depends on Gson writing
            // `"subjectOpenId":` with no spaces. `gson.toJson(subject)` quotes and escapes the
            // value the same way.
            if (subject != null) append(" AND instr(payload,?)>0")
            // At most 100 events are returned per call, oldest sequence first.
            append(" ORDER BY seq LIMIT 100")
        }
        val args = if (subject == null) arrayOf(owner) else arrayOf(owner, "\"subjectOpenId\":${gson.toJson(subject)}")
        return readableDatabase.rawQuery(sql, args).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(gson.fromJson(cursor.getString(0), PracticeEvent::class.java))
            }
        }
    }

    /**
     * Only the first 1000 pending rows are scanned, so subjects that appear only after them are
     * not listed. `buildSet` removes duplicates and keeps first-seen order.
     */
    fun pendingSubjects(owner: String): List<String> =
        readableDatabase.rawQuery("SELECT payload FROM outbox o WHERE owner=? AND status='PENDING'" +
            " AND NOT EXISTS (SELECT 1 FROM outbox failed WHERE failed.owner=o.owner" +
            " AND failed.run=o.run AND failed.event_type='CREATE_RUN'" +
            " AND failed.status IN ('CONFLICT','REJECTED'))" +
            " AND NOT EXISTS (SELECT 1 FROM outbox failed WHERE failed.owner=o.owner" +
            " AND failed.context=o.context AND failed.event_type='SWITCH_CONTENT_CONTEXT'" +
            " AND failed.status IN ('CONFLICT','REJECTED'))" +
            " ORDER BY seq LIMIT 1000", arrayOf(owner)).use { cursor ->
            buildSet {
                while (cursor.moveToNext()) add(gson.fromJson(cursor.getString(0), PracticeEvent::class.java)
                    .subjectOpenId)
            }.toList()
        }

    /**
     * Events missing from all three lists stay PENDING. An id listed more than once ends with the
     * status applied last.
     */
    fun acknowledge(owner: String, response: PracticeSyncResponse) = transaction { db ->
        response.accepted.forEach {
            db.execSQL("UPDATE outbox SET status='ACKNOWLEDGED' WHERE owner=? AND event_id=?", arrayOf(owner, it.eventId))
        }
        response.conflicts.forEach {
            db.execSQL("UPDATE outbox SET status='CONFLICT',reason=? WHERE owner=? AND event_id=?",
                arrayOf(it.reason, owner, it.eventId))
        }
        response.rejected.forEach {
            db.execSQL("UPDATE outbox SET status='REJECTED',reason=? WHERE owner=? AND event_id=?",
                arrayOf(it.reason, owner, it.eventId))
        }
    }

    fun rejectOversized(owner: String, ids: List<String>) = transaction { db ->
        ids.forEach {
            db.execSQL(
                "UPDATE outbox SET status='REJECTED',reason='事件过大，请刷新后重试' WHERE owner=? AND event_id=?",
                arrayOf(owner, it)
            )
        }
    }

    fun queueSummary(owner: String): String {
        val items = readableDatabase.rawQuery(
            "SELECT status,COUNT(*) FROM outbox WHERE owner=? GROUP BY status", arrayOf(owner)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(
                    when (cursor.getString(0)) {
                        "PENDING" -> "待同步"
                        "CONFLICT" -> "待处理冲突"
                        else -> "同步异常"
                    } + " ${cursor.getInt(1)}"
                )
            }
        }
        // The legacy count is appended only when it is positive. With no outbox rows this returns
        // an empty string.
        return (items + listOfNotNull(readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM legacy WHERE owner=? AND acked>=2", arrayOf(owner)
        ).use { cursor ->
            cursor.moveToFirst()
            // COUNT always yields exactly one row, so `moveToFirst` cannot miss.
            cursor.getInt(0)
        }.takeIf { it > 0 }?.let { "历史记录待处理 $it" })).joinToString(" · ")
    }

    fun errors(owner: String): String {
        // Only the ten oldest failures are shown. A null reason falls back to a generic label.
        val rows = readableDatabase.rawQuery(
            "SELECT reason FROM outbox WHERE owner=? AND status IN ('CONFLICT','REJECTED') ORDER BY seq LIMIT 10",
            arrayOf(owner)
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0) ?: "同步异常") } }
        val historical = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM legacy WHERE owner=? AND acked>=2", arrayOf(owner)
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }
        return (rows + if (historical > 0) {
            "有 $historical 个历史记录批次未完整迁移，原始答案和迁移报告已保留。"
        } else {
            null
        }).filterNotNull().joinToString("\n")
    }

    /**
     * The default generation is read at call time, so the guard only matters when a caller passes
     * a value captured earlier. On a mismatch nothing is written and no error is raised.
     */
    fun cache(
        owner: String,
        manifest: String,
        content: List<PracticeContent>,
        expectedGeneration: Long = cacheGeneration()
    ) = transaction { db ->
        if (cacheGeneration() != expectedGeneration) return@transaction
        content.forEach { itemContent ->
            db.execSQL(
                "INSERT OR REPLACE INTO question_cache(owner,manifest,exercise,payload) VALUES(?,?,?,?)",
                arrayOf(owner, manifest, itemContent.exerciseOpenId, gson.toJson(itemContent))
            )
        }
    }

    fun content(owner: String, manifest: String, exercise: String) =
        readableDatabase.rawQuery(
            "SELECT payload FROM question_cache WHERE owner=? AND manifest=? AND exercise=?",
            arrayOf(owner, manifest, exercise)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // A corrupt payload reads as null, the same as a missing row.
                runCatching {
                    gson.fromJson(cursor.getString(0), PracticeContent::class.java)
                }.getOrNull()
            } else {
                null
            }
        }
}
