/*
 * Keeps practice state in a local SQLite database: manifests, runs, answers, an outbox of sync
 * events, cached question content, preserved legacy answer batches and copies of server entities.
 * Writes go through `transaction`, which lets one block run at a time per store and commits only
 * if the block returns normally. Most mutators pair a state change with a queued outbox event,
 * numbered by a device-wide sequence kept in `meta`. Run state exists in three forms: rows in the
 * `run` and `answer` tables, local runs and answers stored as JSON in `revision_state` behind
 * `localActive:` meta keys, and server-synced contexts whose per-exercise head lives in `head3:`
 * meta keys.
 */
package me.obnonia.rk.practice

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import me.obnonia.rk.util.PracticePreferences

// SQLite-backed store for practice manifests, runs, answers and the event outbox.
class PracticeV2Store(
    context: Context,
    databaseName: String = "practice_v2.db"
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, 3) {
    /**
     * One Gson instance serializes every JSON payload column and reads it back. As a
     * constructor-initialized property it already exists when the lazily opened database first
     * calls onCreate or onUpgrade, and revisionSchema needs it there to parse outbox payloads.
     */
    val gson = Gson()

    /**
     * onConfigure runs on every open, before onCreate or onUpgrade, so these settings apply to
     * every connection state the schema code sees.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        // With synchronous=FULL, SQLite syncs to disk at each commit, so once a transaction
        // returns, its outbox event and matching state change survive a crash together.
        db.execSQL("PRAGMA synchronous=FULL")
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Plain key/value store per owner. Device-wide values such as deviceId, seq and
        // cacheGeneration are stored under owner "", and most pointers (active runs, heads, dirty
        // markers) are keys in this table.
        db.execSQL("CREATE TABLE meta(owner TEXT NOT NULL,k TEXT NOT NULL,v TEXT NOT NULL,PRIMARY KEY(owner,k))")
        db.execSQL("CREATE TABLE manifest(owner TEXT NOT NULL,subject TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(owner,id))")
        // Oldest-generation run rows. archived is 0 for live rows and 1 once createRun replaces
        // the subject's active run, and activeRun only returns rows with archived=0.
        db.execSQL("CREATE TABLE run(owner TEXT NOT NULL,subject TEXT NOT NULL,id TEXT NOT NULL,manifest TEXT NOT NULL,cursor TEXT,revision INTEGER NOT NULL DEFAULT 0,archived INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(owner,id))")
        // One row per owner, run and exercise. seq repeats the deviceSeq of the outbox event that
        // last wrote the row, so the two can be matched.
        db.execSQL("CREATE TABLE answer(owner TEXT NOT NULL,run TEXT NOT NULL,exercise TEXT NOT NULL,payload TEXT NOT NULL,seq INTEGER NOT NULL,PRIMARY KEY(owner,run,exercise))")
        db.execSQL("CREATE TABLE attempt(owner TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(owner,id))")
        // Outbox rows start as PENDING. Rows marked CONFLICT or REJECTED hold back later events of
        // the same run or context (see pending). run, exercise, context and event_type repeat
        // fields of the JSON payload so that SQL can filter on them.
        db.execSQL("CREATE TABLE outbox(owner TEXT NOT NULL,id TEXT NOT NULL,run TEXT NOT NULL,exercise TEXT,context TEXT,event_type TEXT NOT NULL,seq INTEGER NOT NULL,payload TEXT NOT NULL,status TEXT NOT NULL DEFAULT 'PENDING',reason TEXT,PRIMARY KEY(owner,id))")
        // Serves the pending scans, which filter on owner and status and read in seq order.
        db.execSQL("CREATE INDEX outbox_pending ON outbox(owner,status,seq)")
        db.execSQL("CREATE TABLE question_cache(owner TEXT NOT NULL,manifest TEXT NOT NULL,exercise TEXT NOT NULL,payload TEXT NOT NULL,touched INTEGER NOT NULL,PRIMARY KEY(owner,manifest,exercise))")
        // Preserved legacy answer chunks, one row per owner, source and content hash. legacy()
        // lists rows with acked=0, while queueSummary and errors count rows with acked>=2 as
        // unfinished batches.
        db.execSQL("CREATE TABLE legacy(owner TEXT NOT NULL,source TEXT NOT NULL,hash TEXT NOT NULL,payload TEXT NOT NULL,acked INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(owner,source,hash))")
        // Key scheme for server entities: owner, entity type and entity id, plus a deleted flag.
        db.execSQL("CREATE TABLE remote(owner TEXT NOT NULL,type TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,deleted INTEGER NOT NULL,PRIMARY KEY(owner,type,id))")
        // A fresh database is brought to the same shape as an upgraded one. Because outbox is
        // created here with a context column, the backfill branch in revisionSchema does nothing
        // on first creation.
        revisionSchema(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The old and new version numbers are ignored. Every upgrade runs the same idempotent
        // step, so skipping several versions at once still ends in the same schema.
        revisionSchema(db)
    }

    // Ensures the revision table exists and adds the outbox context column to older
    // databases, backfilling it from the stored event payloads.
    private fun revisionSchema(db: SQLiteDatabase) {
        // IF NOT EXISTS makes this safe to run on every create and upgrade. Entries are keyed by
        // owner, a type tag such as LOCAL_RUN, CONTEXT or REMOTE_RUN, and an id.
        db.execSQL("CREATE TABLE IF NOT EXISTS revision_state(owner TEXT NOT NULL,type TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(owner,type,id))")
        val columns = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info(outbox)", null).use { cursor ->
            while (cursor.moveToNext()) columns += cursor.getString(1)
        }
        // The presence check makes the ALTER and the backfill run only once per database. A second
        // upgrade finds the column and skips both.
        if (!columns.contains("context")) {
            db.execSQL("ALTER TABLE outbox ADD COLUMN context TEXT")
            db.rawQuery("SELECT owner,id,payload FROM outbox", null).use { cursor ->
                while (cursor.moveToNext()) {
                    // Each stored event is parsed in full, and only events that carry a
                    // contentContextId get the new column filled. The others keep NULL, which SQL
                    // never treats as equal to anything in the context comparisons used by pending
                    // and hasPendingContext.
                    val event = gson.fromJson(cursor.getString(2), PracticeEvent::class.java)
                    if (event.contentContextId != null) db.execSQL(
                        "UPDATE outbox SET context=? WHERE owner=? AND id=?",
                        arrayOf(event.contentContextId, cursor.getString(0), cursor.getString(1))
                    )
                }
            }
        }
    }

    /**
     * Synchronized on the store instance, so two threads never interleave transaction blocks. The
     * monitor is reentrant, so a block may call another transaction method, for example
     * createLocalRun calling localRun. That nests an Android transaction, and its rollback fails
     * the outer one too.
     */
    @Synchronized
    fun <T> transaction(block: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // If block throws, setTransactionSuccessful is skipped, and endTransaction in finally
            // rolls back every write made inside it. A queued event and its state change therefore
            // commit together or not at all.
            val result = block(db)
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns null when the key is absent. Called on the same thread inside a transaction, the
     * read goes through the same database object and sees that transaction's own uncommitted
     * writes, which nextSeq and putRevisionMeta depend on.
     */
    fun meta(owner: String, key: String): String? = readableDatabase.rawQuery(
        "SELECT v FROM meta WHERE owner=? AND k=?", arrayOf(owner, key)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * INSERT OR REPLACE overwrites any value for the same owner and key. It takes the caller's db
     * and performs no transaction of its own, so it commits with whatever block it runs in.
     */
    fun putMeta(db: SQLiteDatabase, owner: String, key: String, value: String) {
        db.execSQL("INSERT OR REPLACE INTO meta(owner,k,v) VALUES(?,?,?)", arrayOf(owner, key, value))
    }

    /**
     * Stores only a value that is not lower than the current one. A stored value of 5 stays 5 for
     * value 3 and becomes 7 for value 7, and a missing or non-numeric value counts as 0.
     */
    fun putRevisionMeta(db: SQLiteDatabase, owner: String, key: String, value: Long) {
        val current = meta(owner, key)?.toLongOrNull() ?: 0L
        putMeta(db, owner, key, maxOf(current, value).toString())
    }

    fun setMeta(owner: String, key: String, value: String) = transaction { putMeta(it, owner, key, value) }

    /**
     * The UUID is created once on first use and stored under owner "". Inside the transaction, the
     * read and the insert cannot interleave with another store transaction, so later calls return
     * the same id.
     */
    fun deviceId(): String = transaction { db ->
        meta("", "deviceId") ?: UUID.randomUUID().toString().also { putMeta(db, "", "deviceId", it) }
    }

    /**
     * Device-wide counter shared by all owners. The first call returns 1, and each call writes the
     * new value through db, so the increment commits or rolls back with the event that uses it.
     * Outbox reads are ordered by this value.
     */
    fun nextSeq(db: SQLiteDatabase): Long {
        val next = (meta("", "seq")?.toLongOrNull() ?: 0L) + 1L
        putMeta(db, "", "seq", next.toString())
        return next
    }

    fun saveManifest(owner: String, subject: String, value: PracticeManifest) = transaction {
        // Delegates the write to SaveManifestAction inside the transaction.
        SaveManifestAction(value, owner, subject, this)(it)
    }

    /**
     * The manifest is stored as JSON and read back whole. Returns null when no row matches.
     */
    fun manifest(owner: String, id: String): PracticeManifest? = readableDatabase.rawQuery(
        "SELECT payload FROM manifest WHERE owner=? AND id=?", arrayOf(owner, id)
    ).use { if (it.moveToFirst()) gson.fromJson(it.getString(0), PracticeManifest::class.java) else null }

    /**
     * Follows the subject's active: pointer. Returns null if the pointer is absent, if its run row
     * is gone or if that row is archived.
     */
    fun activeRun(owner: String, subject: String): PracticeRun? {
        val id = meta(owner, "active:$subject") ?: return null
        return readableDatabase.rawQuery(
            "SELECT id,manifest,cursor,revision FROM run WHERE owner=? AND id=? AND archived=0",
            arrayOf(owner, id)
        ).use {
            if (it.moveToFirst()) PracticeRun(it.getString(0), it.getString(1), it.getString(2), it.getLong(3)) else null
        }
    }

    /**
     * Makes the run named by cloudRun:subject the active one, but only when that run exists and is
     * not archived. Returns whether the pointer was moved.
     */
    fun selectCloudRun(owner: String, subject: String): Boolean {
        return transaction { db ->
            val id = meta(owner, "cloudRun:$subject") ?: return@transaction false
            val found = db.rawQuery(
                "SELECT 1 FROM run WHERE owner=? AND id=? AND archived=0",
                arrayOf(owner, id)
            ).use { it.moveToFirst() }
            if (found) putMeta(db, owner, "active:$subject", id)
            found
        }
    }

    /**
     * A plain INSERT, so a repeated eventId for the same owner breaks the primary key and throws,
     * rolling back the enclosing transaction. New rows take the PENDING default.
     */
    fun queue(db: SQLiteDatabase, owner: String, event: PracticeEvent) {
        db.execSQL(
            "INSERT INTO outbox(owner,id,run,exercise,context,event_type,seq,payload) VALUES(?,?,?,?,?,?,?,?)",
            arrayOf(
                owner, event.eventId, event.runId, event.exerciseOpenId,
                event.contentContextId, event.eventType, event.deviceSeq, gson.toJson(event)
            )
        )
    }

    // Archives the current run and starts a new one; without a current run, a stored
    // legacy cursor is resumed if the manifest still contains that exercise.
    fun createRun(
        owner: String,
        subject: String,
        manifest: PracticeManifest,
        baseRevision: Long = 0L
    ): PracticeRun = transaction { db ->
        val expectedRevision = meta(owner, "scopeRevision:$subject")?.toLongOrNull() ?: baseRevision
        // The existing active run is archived before the new row is written, so the subject has at
        // most one unarchived run reachable through active:.
        val previous = activeRun(owner, subject)
        if (previous != null) db.execSQL("UPDATE run SET archived=1 WHERE owner=? AND id=?", arrayOf(owner, previous.runId))
        // A legacy cursor is used only when there was no previous run and the manifest still
        // contains that exercise. Otherwise the first item is used, or null for an empty manifest.
        val legacyCursor = if (previous == null) meta(owner, "legacyCursor:$subject")
            ?.takeIf { legacy -> manifest.items.any { it.exerciseOpenId == legacy } } else null
        // The revision comes from meta scopeRevision:subject when it parses, and only otherwise
        // from baseRevision. A stored 4 with baseRevision 9 gives 4.
        val run = PracticeRun(UUID.randomUUID().toString(), manifest.manifestId, legacyCursor ?: manifest.items.firstOrNull()?.exerciseOpenId, expectedRevision)
        db.execSQL("INSERT INTO run(owner,subject,id,manifest,cursor,revision) VALUES(?,?,?,?,?,?)", arrayOf(owner, subject, run.runId, run.manifestId, run.currentExerciseId, expectedRevision))
        // Moving the active: pointer in the same transaction keeps activeRun consistent with the
        // archive step above.
        putMeta(db, owner, "active:$subject", run.runId)
        val eventSeq = nextSeq(db)
        // The CREATE_RUN event carries the same revision and starting exercise that were stored in
        // the row.
        queue(db, owner, PracticeEvent(UUID.randomUUID().toString(), "CREATE_RUN", eventSeq, run.runId, subject, run.manifestId, baseRevision = expectedRevision, currentExerciseId = run.currentExerciseId))
        run
    }

    fun answer(owner: String, run: String, exercise: String): PracticeAnswer? = readableDatabase.rawQuery(
        "SELECT payload FROM answer WHERE owner=? AND run=? AND exercise=?", arrayOf(owner, run, exercise)
    ).use { if (it.moveToFirst()) gson.fromJson(it.getString(0), PracticeAnswer::class.java) else null }

    /**
     * Keyed by exercise id. Rows whose payload fails to parse make the call throw.
     */
    fun answers(owner: String, run: String): Map<String, PracticeAnswer> =
        readableDatabase.rawQuery("SELECT exercise,payload FROM answer WHERE owner=? AND run=?", arrayOf(owner, run)).use { cursor ->
            buildMap {
                while (cursor.moveToNext()) put(cursor.getString(0), gson.fromJson(cursor.getString(1), PracticeAnswer::class.java))
            }
        }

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
        // A submitted answer is final. This throws, the transaction rolls back, and the stored
        // record stays as it was.
        if (previous?.submitted == true) error("此上下文已提交，不能覆盖原记录")
        // A stored draft snapshot wins over the caller's content when it parses and has a
        // non-blank question, so a draft keeps the question version it was started on. Otherwise
        // provided is used.
        val content = previous?.resultSnapshot?.let {
            runCatching { gson.fromJson(it, PracticeContent::class.java) }.getOrNull()
        }?.takeIf { !it.question.isNullOrBlank() } ?: provided
        // Applies only when the earlier record has a content revision. Then the chosen content
        // must carry the same one, or the call throws and the old draft stays.
        require(previous?.contentRevision == null || previous.contentRevision == content?.contentRevision) {
            "旧草稿修订不匹配，原值已保留"
        }
        // Drafts are always UNGRADED. Submissions are graded by the companion grade function
        // against content.answer.
        val verification = if (!submit) "UNGRADED" else grade(item.type, content?.answer, value)
        // A submission freezes the question, its options, the standard answer, the chosen options
        // and the verdict, so the record still reads correctly if the content changes later.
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
        // A draft stores the content itself as its snapshot, which is what the reuse step above
        // reads back on the next save. A submission stores the result map instead.
        val resultSnapshot = if (!submit) gson.toJson(content) else result?.let(gson::toJson)
        val newValue = PracticeAnswer(
            exerciseOpenId = item.exerciseOpenId,
            answer = if (submit) value else null,
            draftAnswer = if (submit) null else value,
            clientResult = verification,
            contentRevision = content?.contentRevision,
            submitted = submit,
            resultSnapshot = resultSnapshot
        )
        // nextSeq is called while the event is built, so the answer row, the outbox row and the
        // meta counter all carry the same number.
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
            answer = if (submit) value else null,
            draftAnswer = if (submit) null else value,
            contentRevision = content?.contentRevision,
            clientResult = verification,
            resultSnapshot = result,
            currentExerciseId = item.exerciseOpenId
        )
        // OR REPLACE overwrites the existing draft for this run and exercise. The submitted guard
        // above stops it from replacing a submission.
        db.execSQL(
            "INSERT OR REPLACE INTO answer(owner,run,exercise,payload,seq) VALUES(?,?,?,?,?)",
            arrayOf(owner, run.runId, item.exerciseOpenId, gson.toJson(newValue), event.deviceSeq)
        )
        // Each submission also gets an attempt row holding the full event JSON, under a fresh
        // attempt id.
        if (submit) db.execSQL(
            "INSERT INTO attempt(owner,id,payload) VALUES(?,?,?)",
            arrayOf(owner, event.attemptId, gson.toJson(event))
        )
        // Saving or submitting moves the run's cursor to the exercise that was answered.
        db.execSQL("UPDATE run SET cursor=? WHERE owner=? AND id=?", arrayOf(item.exerciseOpenId, owner, run.runId))
        queue(db, owner, event)
        newValue
    }

    fun cursor(owner: String, subject: String, run: PracticeRun, exercise: String) =
        transaction { db ->
            CursorMover(exercise, owner, run, this, subject)(db)
        }

    fun collection(
        owner: String,
        subject: String,
        run: PracticeRun,
        item: PracticeManifestItem,
        target: Boolean
    ) = transaction { db ->
        putMeta(db, owner, "collect:${item.exerciseOpenId}", target.toString())
        // The event uses scope type SUBJECT when the run has no layer, and LAYER otherwise. A
        // missing businessMode is sent as SEQUENTIAL.
        queue(db, owner, PracticeEvent(UUID.randomUUID().toString(), "SET_COLLECTION", nextSeq(db),
            run.runId, subject, run.manifestId,
            if (run.layerOpenId == null) "SUBJECT" else "LAYER",
            run.scopeKey.orEmpty(), item.exerciseOpenId, item.layerOpenId,
            collection = target,
            protocolVersion = PracticeRevisionPolicy.protocol(run.protocolVersion),
            businessMode = run.businessMode ?: "SEQUENTIAL"))
    }

    fun pending(owner: String, subject: String? = null): List<PracticeEvent> {
        // Pending events, skipping those whose run creation or context switch was rejected
        val sql = buildString {
            append("SELECT payload FROM outbox o WHERE owner=? AND status='PENDING'")
            // Holds back every pending event of a run whose CREATE_RUN was marked CONFLICT or
            // REJECTED, because the server refused the run those events belong to.
            append(" AND NOT EXISTS (SELECT 1 FROM outbox failed WHERE failed.owner=o.owner")
            append(" AND failed.run=o.run AND failed.event_type='CREATE_RUN'")
            append(" AND failed.status IN ('CONFLICT','REJECTED'))")
            // Also holds back events that share a context with a refused SWITCH_CONTENT_CONTEXT.
            // Events whose context column is NULL are never held back by this clause, since NULL
            // equals nothing in SQL.
            append(" AND NOT EXISTS (SELECT 1 FROM outbox failed WHERE failed.owner=o.owner")
            append(" AND failed.context=o.context AND failed.event_type='SWITCH_CONTENT_CONTEXT'")
            append(" AND failed.status IN ('CONFLICT','REJECTED'))")
            // Filters by subject with a substring search of the stored JSON. The needle is built
            // from Gson's own encoding of the subject, so quotes and escapes match how the payload
            // was written.
            if (subject != null) append(" AND instr(payload,?)>0")
            // Returns at most 100 events, oldest device sequence first.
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
     * Uses the same exclusions as pending but reads up to 1000 of the oldest events. buildSet
     * keeps each subject once, in first-seen order.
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

    fun acknowledge(owner: String, response: PracticeSyncResponse) = transaction { db ->
        AcknowledgeTransaction(response, owner, this)(db)
    }

    fun rejectOversized(owner: String, ids: List<String>) = transaction { db ->
        RejectOversizedAction(ids, owner)(db)
    }

    /**
     * Builds one label per outbox status with its count. PENDING and CONFLICT have their own
     * labels, and every other status shares a generic one. With 3 pending, 1 rejected and 2
     * unfinished legacy batches, the result is three parts joined by " · ".
     */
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
        // The legacy count is added only when it is above zero.
        return (items + listOfNotNull(readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM legacy WHERE owner=? AND acked>=2", arrayOf(owner)
        ).use { cursor ->
            cursor.moveToFirst()
            // COUNT(*) always returns exactly one row, so moveToFirst succeeds and getInt(0) is
            // safe on an empty table.
            cursor.getInt(0)
        }.takeIf { it > 0 }?.let { "历史记录待处理 $it" })).joinToString(" · ")
    }

    fun errors(owner: String): String {
        // Returns up to 10 reasons from refused events, oldest first. A null reason is replaced by
        // a generic message.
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
        // A sentence about unfinished legacy batches is added only when there is at least one, and
        // the lines are joined with newlines.
        return (rows + if (historical > 0) {
            "有 $historical 个历史记录批次未完整迁移，原始答案和迁移报告已保留。"
        } else {
            null
        }).filterNotNull().joinToString("\n")
    }

    fun cache(
        owner: String,
        manifest: String,
        content: List<PracticeContent>,
        expectedGeneration: Long = cacheGeneration()
    ) = transaction { db ->
        CacheWriter(expectedGeneration, this, content, owner, manifest)(db)
    }

    fun content(owner: String, manifest: String, exercise: String) =
        readableDatabase.rawQuery(
            "SELECT payload FROM question_cache WHERE owner=? AND manifest=? AND exercise=?",
            arrayOf(owner, manifest, exercise)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // A payload that fails to parse gives null, the same as a missing row.
                runCatching {
                    gson.fromJson(cursor.getString(0), PracticeContent::class.java)
                }.getOrNull()
            } else {
                null
            }
        }

    /**
     * Builds the local scope key from mode, subject, scope type and layer. A CHAPTER scope s1 of
     * type LAYER in layer L2 gives LOCAL:CHAPTER:s1:LAYER:L2, and without a layer the last segment
     * is left out.
     */
    internal fun localScopeKey(scope: PracticeScope) = scope.run { "LOCAL:$businessMode:$subject:$scopeType${layerOpenId?.let { ":$it" }.orEmpty()}" }

    fun localRun(owner: String, scope: PracticeScope): PracticeRun? = transaction { db ->
        val scopeKey = localScopeKey(scope)
        // An existing localActive pointer must lead to a stored run with the same id, scope key,
        // mode and layer, and to an existing manifest. Any mismatch throws and rolls back instead
        // of returning null, so callers cannot create an empty run over unreadable data.
        meta(owner, "localActive:$scopeKey")?.let { active ->
            val run = revision(owner, "LOCAL_RUN", active, PracticeRun::class.java)
            check(run != null) { "本机活动轮次缺失，不能创建空轮覆盖" }
            check(active.isNotBlank() && run.runId == active && run.scopeKey == scopeKey && run.businessMode == scope.businessMode && run.layerOpenId == scope.layerOpenId) { "本机活动轮次身份或范围不匹配" }
            check(manifest(owner, run.manifestId) != null) { "本机轮次清单缺失，不能创建空轮覆盖" }
            return@transaction run
        }
        // Without a local run, a protocol-3 run behind the active3: pointer is adopted after the
        // same identity checks.
        val selected = meta(owner, "active3:${scope.key}")?.let { active ->
            val run = revision(owner, "RUN", active, PracticeRun::class.java)
            check(run != null) { "旧P3轮次指针存在但记录缺失" }
            check(active.isNotBlank() && run.runId == active && run.scopeKey == scope.key && run.businessMode == scope.businessMode && run.layerOpenId == scope.layerOpenId) { "旧P3轮次身份或范围不匹配" }
            run
        } ?: if (scope.businessMode == "SEQUENTIAL") {
            meta(owner, "active:${scope.subject}")?.let { active ->
                readableDatabase.rawQuery("SELECT id,subject,manifest,cursor,revision,archived FROM run WHERE owner=? AND id=?", arrayOf(owner, active)).use { c ->
                    check(active.isNotBlank() && c.moveToFirst()) { "旧轮次指针存在但记录缺失" }
                    check(c.getString(0) == active && c.getString(1) == scope.subject && c.getInt(5) == 0) { "旧轮次范围或状态不匹配" }
                    PracticeRun(c.getString(0), c.getString(2), c.getString(3), c.getLong(4))
                }
            }
        } else null
        // Nothing to adopt: the method returns null without writing anything.
        selected ?: return@transaction null
        check(manifest(owner, selected.manifestId) != null) { "旧轮次清单缺失，不能创建空轮覆盖" }
        // The adopted copy takes the local scope key and protocol version 1. Its run id is
        // unchanged, so answers keep their run:exercise keys.
        val adopted = selected.copy(scopeKey = scopeKey, businessMode = scope.businessMode, layerOpenId = scope.layerOpenId, protocolVersion = 1)
        // Answers are copied from context heads for protocol 3 and later, and from the answer
        // table otherwise. Where a full question body can be rebuilt, it replaces the stored
        // snapshot.
        for ((id, answer) in if (selected.protocolVersion >= 3) revisionAnswers(owner, selected.runId) else answers(owner, selected.runId)) {
            val body = if (selected.protocolVersion >= 3) context(owner, selected.runId, id)?.body else originalBody(answer)
            val localAnswer = answer.copy(resultSnapshot = body?.let(gson::toJson) ?: answer.resultSnapshot)
            putRevision(db, owner, "LOCAL_ANSWER", "${selected.runId}:$id", localAnswer)
        }
        putRevision(db, owner, "LOCAL_RUN", adopted.runId, adopted)
        // The ADOPTED_SAVED_RUN intent recorded here tells resumeIndex not to move this run's
        // cursor to a legacy position.
        putRevision(db, owner, "LOCAL_RUN_ORIGIN", adopted.runId, mapOf("intent" to "ADOPTED_SAVED_RUN", "scopeKey" to scopeKey))
        // The pointer is written last, so later calls take the first branch and return the adopted
        // run directly.
        putMeta(db, owner, "localActive:$scopeKey", adopted.runId)
        adopted
    }

    fun createLocalRun(owner: String, scope: PracticeScope, manifest: PracticeManifest, explicitRestart: Boolean = false): PracticeRun = transaction {
        // An existing active local run is kept unless a restart was asked for
        if (!explicitRestart) localRun(owner, scope)?.let { return@transaction it }
        // Reached when a restart was asked for or no local run exists. LocalRunCreator receives
        // the restart flag.
        LocalRunCreator(manifest, this, scope, owner, explicitRestart)(it)
    }

    /**
     * Local answers are stored under the id runId:exerciseId.
     */
    fun localAnswer(owner: String, run: String, exercise: String) = revision(owner, "LOCAL_ANSWER", "$run:$exercise", PracticeAnswer::class.java)

    /**
     * Chooses the index to resume at: normally the run's own cursor, but on a fresh run with no
     * progress, no recorded decision and no plain origin, a legacy position may be used.
     */
    private fun resumeIndex(owner: String, scope: PracticeScope, selected: PracticeRun, data: PracticeManifest): Int {
        check(data.total == data.items.size && data.items.isNotEmpty()) { "本轮清单不完整" }
        // The result is -1 when the cursor is null or no longer in the manifest.
        val currentIndex = data.items.indexOfFirst { it.exerciseOpenId == selected.currentExerciseId }
        val intent = revision(owner, "LOCAL_RUN_ORIGIN", selected.runId, JsonObject::class.java)?.let { stringOrNull(it, "intent") }
        val hasDecision = revision(owner, "LOCAL_LEGACY_POSITION_DECISION", selected.runId, JsonObject::class.java) != null || revision(owner, "LOCAL_CURSOR_COMPAT", selected.runId, JsonObject::class.java) != null
        // Checks whether any local answer exists for this run. substr(id,1,n) compares the first n
        // characters with the run prefix: run r1 gives n=3 and prefix "r1:".
        val progressed = readableDatabase.rawQuery("SELECT 1 FROM revision_state WHERE owner=? AND type='LOCAL_ANSWER' AND substr(id,1,?)=? LIMIT 1", arrayOf(owner, "${selected.runId}:".length.toString(), "${selected.runId}:")).use { it.moveToFirst() }
        // Computed only when no origin intent is recorded. It is true when the run matches a
        // protocol-3 RUN record or a row of the old run table for this subject and manifest.
        val exactLegacy = if (intent == null) revision(owner, "RUN", selected.runId, PracticeRun::class.java)?.takeIf { it.runId == selected.runId && it.manifestId == selected.manifestId } != null || readableDatabase.rawQuery("SELECT 1 FROM run WHERE owner=? AND id=? AND subject=? AND manifest=? LIMIT 1", arrayOf(owner, selected.runId, scope.subject, selected.manifestId)).use { it.moveToFirst() } else false
        // A legacy position is considered only at the first item (or with an unknown cursor), with
        // no local answers, no earlier decision, no matching older run and no restart or adoption
        // intent.
        val implicitTransition = currentIndex <= 0 && !progressed && !hasDecision && !exactLegacy && intent !in setOf("EXPLICIT_RESTART", "USER_RESTART", "ADOPTED_SAVED_RUN")
        if (implicitTransition) {
            val legacy = legacySummary(owner, scope)
            val legacyIndex = legacy?.cursorExerciseId?.let { target -> data.items.indexOfFirst { it.exerciseOpenId == target } } ?: -1
            // A legacy cursor that names an exercise wins when that exercise is in the manifest.
            if (legacyIndex >= 0) return legacyIndex
            val legacyCursor = legacy?.cursorIndex
            // Only CHAPTER scopes fall back to a numeric legacy index, clamped to the manifest.
            // Index 57 with 40 items gives 39.
            if (scope.businessMode == "CHAPTER" && legacyCursor != null) return legacyCursor.coerceIn(0, data.items.lastIndex)
        }
        // Outside the legacy cases, a cursor that is not in the manifest throws, and the run is
        // left unchanged.
        check(currentIndex >= 0) { "本机断点不属于原清单，原记录保留" }
        return currentIndex
    }

    fun resumeLocalCursor(owner: String, scope: PracticeScope, expectedRun: PracticeRun): PracticeRun? = transaction { db ->
        val scopeKey = localScopeKey(scope)
        // Fails when another run became active for this scope after the caller read expectedRun.
        check(meta(owner, "localActive:$scopeKey") == expectedRun.runId) { "练习轮次已变化" }
        val selected = checkNotNull(revision(owner, "LOCAL_RUN", expectedRun.runId, PracticeRun::class.java)) { "本机轮次缺失" }
        check(selected.runId == expectedRun.runId && selected.scopeKey == scopeKey && selected.manifestId == expectedRun.manifestId)
        val data = checkNotNull(manifest(owner, selected.manifestId)) { "原清单缺失" }
        val index = resumeIndex(owner, scope, selected, data)
        val legacy = legacySummary(owner, scope)
        // When a legacy position exists and no compat or decision record has been written yet, the
        // cursor is moved once to the resolved index. The compat record written here then counts
        // as a decision, so later calls return the stored run unchanged.
        if (legacy?.cursorIndex != null || legacy?.cursorExerciseId?.isNotBlank() == true) {
            if (revision(owner, "LOCAL_CURSOR_COMPAT", selected.runId, JsonObject::class.java) == null && revision(owner, "LOCAL_LEGACY_POSITION_DECISION", selected.runId, JsonObject::class.java) == null) {
                val corrected = selected.copy(currentExerciseId = data.items[index].exerciseOpenId)
                putRevision(db, owner, "LOCAL_RUN", corrected.runId, corrected)
                putRevision(db, owner, "LOCAL_CURSOR_COMPAT", corrected.runId, mapOf("scopeKey" to scopeKey, "sourceHash" to legacy?.sourceHash, "targetExerciseId" to corrected.currentExerciseId, "savedAt" to System.currentTimeMillis()))
                return@transaction corrected
            }
        }
        selected
    }

    /**
     * Calls localRun, so it may adopt an older run and write to the store.
     */
    fun chapterPosition(owner: String, subject: String, layer: String, unstartedTotal: Int): PracticePosition {
        val scope = PracticeScope(subject, "CHAPTER", "LAYER", layer)
        localRun(owner, scope)?.let { selected ->
            val data = checkNotNull(manifest(owner, selected.manifestId)) { "章节原清单缺失" }
            val index = resumeIndex(owner, scope, selected, data)
            // Position is 1-based: index 0 reports position 1 of data.total.
            return PracticePosition(index + 1, data.total)
        }
        val total = unstartedTotal.coerceAtLeast(0)
        val legacy = legacySummary(owner, scope)
        // Without a local run, the legacy index is clamped and made 1-based. Total 20 with
        // cursorIndex 25 gives 20, and no legacy data or a total of 0 gives 0.
        val index = if (total <= 0) 0 else legacy?.cursorIndex?.coerceIn(0, total - 1)?.plus(1) ?: 0
        return PracticePosition(index, total)
    }

    /**
     * Returns the frozen summary for this scope. A stored summary whose owner, subject, key,
     * counts or sources do not match throws instead of being returned.
     */
    fun legacySummary(owner: String, scope: PracticeScope): LegacySummary? {
        revision(owner, "LOCAL_LEGACY_SOURCE", localScopeKey(scope), LegacySummary::class.java)?.let { saved ->
            check(saved.owner == owner && saved.subject == scope.subject && saved.scopeKey == localScopeKey(scope))
            check(saved.recordedIds >= 0 && saved.sourceHash.isNotBlank() && saved.sources.all { it.isNotBlank() })
            return saved
        }
        return null
    }

    /**
     * Collects every legacy row belonging to the scope. The frozen source list, when present,
     * decides which chunks belong.
     */
    internal fun legacyRows(owner: String, scope: PracticeScope): List<JsonObject> {
        val knownSources = legacySummary(owner, scope)?.sources?.toSet()
        val rows = mutableListOf<JsonObject>()
        val seen = mutableSetOf<String>()
        readableDatabase.rawQuery("SELECT source,payload FROM legacy WHERE owner=? ORDER BY source,hash", arrayOf(owner)).use {
            while (it.moveToNext()) {
                val source = it.getString(0)
                // Frozen sources win; otherwise match by chapter prefix or by the shared source's subject part.
                val ownsSource = if (knownSources != null) source in knownSources
                else if (scope.businessMode == "CHAPTER") source.startsWith("android_chapter:${scope.layerOpenId}:${scope.subject}:")
                else {
                    // Shared sources carry the subject as their third colon-separated part: in
                    // android_shared:x:subj:tail, parts[2] is subj.
                    val parts = source.split(':')
                    source.startsWith("android_shared:") && parts.getOrNull(2) == scope.subject
                }
                if (!ownsSource) continue
                seen += source
                // Each payload is a JSON array, and every element is added as an object in source
                // and hash order.
                gson.fromJson(it.getString(1), JsonArray::class.java).forEach { row -> rows += row.asJsonObject }
            }
        }
        // With a frozen list, every listed chunk must be found. seen only ever holds listed
        // sources, so equality means none is missing.
        check(knownSources == null || seen == knownSources) { "旧来源分块缺失，原源文件仍保留" }
        return rows
    }

    /**
     * Records a scope's legacy rows once, as content-hashed chunks plus a LegacySummary that later
     * calls use to find and verify those chunks.
     */
    internal fun freezeLegacyScope(
        db: SQLiteDatabase,
        owner: String,
        scope: PracticeScope,
        rows: List<Map<String, Any?>>,
        reported: Any?,
        cursorId: String?,
        cursorIndex: Any?,
    ) {
        val scopeKey = localScopeKey(scope)
        // Returns early when a summary already exists, so a second call cannot change what was
        // recorded.
        if (legacySummary(owner, scope) != null) return
        // The source id comes from a hash of the scope key, so every chunk of this scope shares a
        // stable prefix.
        val sourceId = "android_scope_v2:${sha256(scopeKey)}"
        val sources = mutableListOf<String>()
        // Rows that serialize to identical JSON are kept only once.
        val preserved = rows.distinctBy { gson.toJson(it) }
        PracticeV2Batching.legacyChunks(preserved).forEachIndexed { chunkIndex, chunk ->
            val source = "$sourceId:$chunkIndex"
            val text = gson.toJson(chunk)
            // INSERT OR IGNORE keeps an existing chunk with the same source and hash, and the
            // chunk starts unacknowledged.
            db.execSQL("INSERT OR IGNORE INTO legacy(owner,source,hash,payload,acked) VALUES(?,?,?,?,0)", arrayOf<Any?>(owner, source, sha256(text), text))
            sources += source
        }
        // Counts distinct exercise ids. Reported count and cursor index survive only as
        // non-negative Ints, while their raw toString forms are kept separately. scopeVerified is
        // true only for CHAPTER scopes.
        putRevision(db, owner, "LOCAL_LEGACY_SOURCE", scopeKey, LegacySummary(
            owner,
            scope.subject,
            scopeKey,
            scope.businessMode,
            scope.layerOpenId,
            preserved.mapNotNull { it["exerciseOpenId"] as? String }.toSet().size,
            (reported as? Int)?.takeIf { it >= 0 },
            cursorId.takeUnless(String?::isNullOrBlank),
            (cursorIndex as? Int)?.takeIf { it >= 0 },
            sha256(gson.toJson(preserved)),
            sources,
            System.currentTimeMillis(),
            reported?.toString(),
            cursorIndex?.toString(),
            scope.businessMode == "CHAPTER",
        ))
    }

    fun chapterProgress(owner: String, subject: String, layer: String): ChapterProgress? {
        val scopeKey = localScopeKey(PracticeScope(subject, "CHAPTER", "LAYER", layer))
        // Returns null when the chapter has no active local run. A pointer without a run record
        // throws.
        val runId = meta(owner, "localActive:$scopeKey") ?: return null
        val run = revision(owner, "LOCAL_RUN", runId, PracticeRun::class.java)
            ?: error("本机章节轮次缺失")
        check(run.runId == runId && run.scopeKey == scopeKey &&
                run.businessMode == "CHAPTER" && run.layerOpenId == layer)
        val manifest = manifest(owner, run.manifestId) ?: error("本机章节清单缺失")
        val ids = manifest.items.map(PracticeManifestItem::exerciseOpenId)
        // The manifest must have as many items as its total, with distinct, non-blank ids.
        check(manifest.total == ids.size && ids.distinct().size == ids.size && ids.none(String::isBlank))
        var complete = 0
        // Batches of 200 keep each query at 201 bound parameters, within SQLite's limit on host
        // parameters.
        ids.chunked(200).forEach { part ->
            val keys = part.map { "$runId:$it" }
            readableDatabase.rawQuery(
                "SELECT id,payload FROM revision_state WHERE owner=? AND type='LOCAL_ANSWER' AND id IN (${keys.joinToString(",") { "?" }})",
                (listOf(owner) + keys).toTypedArray()
            ).use {
                while (it.moveToNext()) {
                    val answer = gson.fromJson(it.getString(1), JsonObject::class.java)
                    val key = it.getString(0)
                    // The stored exercise id must match the key suffix, or the call throws.
                    check(stringOrNull(answer, "exerciseOpenId") == key.removePrefix("$runId:"))
                    // Only answers whose submitted field is true count. A missing or JSON-null
                    // field counts as unsubmitted.
                    if (answer.get("submitted")?.takeUnless { element -> element.isJsonNull }?.asBoolean == true) complete++
                }
            }
        }
        return ChapterProgress(complete, manifest.total)
    }

    fun localAnswers(owner: String, run: String, includeOriginal: Boolean = true): Map<String, PracticeAnswer> =
        mutableMapOf<String, PracticeAnswer>().also {
            readableDatabase.rawQuery("SELECT id,payload FROM revision_state WHERE owner=? AND type='LOCAL_ANSWER'", arrayOf(owner)).use { cursor ->
                while (cursor.moveToNext()) {
                    // Scans every local answer of the owner and keeps those whose key starts with
                    // run:. With includeOriginal false the snapshot is dropped.
                    if (!cursor.getString(0).startsWith("$run:")) continue
                    val answer = gson.fromJson(cursor.getString(1), PracticeAnswer::class.java)
                    it[answer.exerciseOpenId] = if (includeOriginal) answer else answer.copy(resultSnapshot = null)
                }
            }
        }

    /**
     * Rebuilds question content from a stored snapshot and fills fields that a submit snapshot
     * stores differently or leaves out.
     */
    fun originalBody(answer: PracticeAnswer): PracticeContent? = answer.resultSnapshot?.let {
        runCatching {
            val base = gson.fromJson(it, JsonObject::class.java)
            // Submit snapshots keep the key under standardAnswer, so it is copied to answer when
            // answer is blank.
            if (stringOrNull(base, "answer").isNullOrBlank() && !stringOrNull(base, "standardAnswer").isNullOrBlank()) base.add("answer", base.get("standardAnswer"))
            if (stringOrNull(base, "exerciseOpenId").isNullOrBlank() && answer.exerciseOpenId.isNotBlank()) base.addProperty("exerciseOpenId", answer.exerciseOpenId)
            if (stringOrNull(base, "status").isNullOrBlank()) base.addProperty("status", "AVAILABLE")
            if (stringOrNull(base, "contentRevision").isNullOrBlank() && !answer.contentRevision.isNullOrBlank()) base.addProperty("contentRevision", answer.contentRevision)
            // Returns null when parsing fails or the question is blank, and callers then keep the
            // raw snapshot.
            gson.fromJson(base, PracticeContent::class.java).takeUnless { content -> content.question.isNullOrBlank() }
        }.getOrNull()
    }

    fun saveLocalAnswer(owner: String, scope: PracticeScope, run: PracticeRun, item: PracticeManifestItem, body: PracticeContent, value: String, submit: Boolean): PracticeAnswer = transaction {
        // Delegates to SaveLocalAnswerAction inside one transaction.
        SaveLocalAnswerAction(run, this, scope, body, item, owner, value, submit)(it)
    }

    fun localCursor(owner: String, scope: PracticeScope, run: PracticeRun, id: String) {
        transaction {
            // Delegates to LocalCursorUpdater inside one transaction.
            LocalCursorUpdater(run, this, scope, owner, id)(it)
        }
    }

    fun switchLocalRevision(owner: String, scope: PracticeScope, run: PracticeRun, item: PracticeManifestItem, next: PracticeContent?): PracticeAnswer = transaction {
        // A null next throws before the delegate runs, and the transaction rolls back.
        PracticeV2StoreSwitchLocalRevision(run, this, scope, checkNotNull(next), item, owner)(it)
    }

    fun localHistory(owner: String, run: String, exercise: String): List<PracticeAnswer> = readableDatabase.rawQuery(
        "SELECT id,payload FROM revision_state WHERE owner=? AND type='LOCAL_HISTORY'", arrayOf(owner)
    ).use {
        val result = mutableListOf<PracticeAnswer>()
        // Archived local answers are matched by the id prefix run:exercise:. Context history
        // follows, with each body serialized into the snapshot when present.
        while (it.moveToNext()) if (it.getString(0).startsWith("$run:$exercise:")) result += gson.fromJson(it.getString(1), PracticeAnswer::class.java)
        result + contextHistory(owner, run, exercise).map { oldHistory ->
            oldHistory.answer.copy(resultSnapshot = oldHistory.body?.let { body -> gson.toJson(body) } ?: oldHistory.answer.resultSnapshot)
        }
    }

    /**
     * Legacy rows for one exercise become unsubmitted, ungraded answers, one per distinct answer
     * text.
     */
    fun localBaseline(owner: String, scope: PracticeScope, exercise: String): List<PracticeAnswer> = legacyRows(owner, scope).filter { it.stringOrNull("exerciseOpenId") == exercise }
        .map { PracticeAnswer(exercise, it.stringOrNull("answer"), null, "UNGRADED", null, false) }.distinctBy { it.answer }

    /**
     * Maps each exercise to its distinct non-blank legacy answers. Rows (e1,A), (e1,A), (e1,B)
     * give e1 mapped to [A, B].
     */
    fun scopeLegacyValues(owner: String, scope: PracticeScope): Map<String, List<String>> = legacyRows(owner, scope)
        .mapNotNull { item -> val id = item.stringOrNull("exerciseOpenId"); val answer = item.stringOrNull("answer"); if (id.isNullOrBlank() || answer.isNullOrBlank()) null else id to answer }
        .groupBy({ it.first }, { it.second }).mapValues { it.value.distinct() }

    fun scopeHistory(owner: String, scope: PracticeScope): List<HistoryRecord> {
        val runs = mutableSetOf<String>(); val result = mutableListOf<HistoryRecord>()
        // Collects run ids from local and protocol-3 run records whose scope key matches either
        // the local or the plain scope key.
        readableDatabase.rawQuery("SELECT payload FROM revision_state WHERE owner=? AND type IN ('LOCAL_RUN','RUN')", arrayOf(owner)).use { while (it.moveToNext()) { val run = gson.fromJson(it.getString(0), PracticeRun::class.java); if (run.scopeKey in setOf(localScopeKey(scope), scope.key)) runs += run.runId } }
        // SEQUENTIAL scopes also include every old run row of the subject, archived or not.
        if (scope.businessMode == "SEQUENTIAL") readableDatabase.rawQuery("SELECT id FROM run WHERE owner=? AND subject=?", arrayOf(owner, scope.subject)).use { while (it.moveToNext()) runs += it.getString(0) }
        readableDatabase.rawQuery("SELECT type,id,payload FROM revision_state WHERE owner=? AND type IN ('LOCAL_ANSWER','LOCAL_HISTORY') ORDER BY type,id", arrayOf(owner)).use { while (it.moveToNext()) {
            // Each answer key is assigned to the first collected run whose prefix matches. Keys
            // belonging to no collected run are skipped.
            val key = it.getString(1); val run = runs.firstOrNull { run -> key.startsWith("$run:") } ?: continue
            // Skips records with no answer, no draft and no submission.
            val answer = gson.fromJson(it.getString(2), PracticeAnswer::class.java).takeIf { answer -> !answer.answer.isNullOrBlank() || !answer.draftAnswer.isNullOrBlank() || answer.submitted } ?: continue
            result += HistoryRecord(key, run, if (it.getString(0) == "LOCAL_HISTORY") "原题归档" else "本机轮次", answer)
        } }
        // Old answer-table rows are read in groups of 200 run ids so that the IN list stays within
        // the parameter limit.
        runs.toList().chunked(200).forEach { ids -> val marks = ids.joinToString(",") { "?" }; readableDatabase.rawQuery("SELECT run,exercise,payload FROM answer WHERE owner=? AND run IN ($marks)", (listOf(owner) + ids).toTypedArray()).use { while (it.moveToNext()) result += HistoryRecord("answer:${it.getString(0)}:${it.getString(1)}", it.getString(0), "旧分页轮次", gson.fromJson(it.getString(2), PracticeAnswer::class.java)) } }
        // Contexts and archives are linked to runs through their contextRun: meta key, and those
        // of other runs are skipped.
        readableDatabase.rawQuery("SELECT r.id,r.payload,m.v FROM revision_state r JOIN meta m ON m.owner=r.owner AND m.k='contextRun:'||r.id WHERE r.owner=? AND r.type IN ('CONTEXT','DRAFT_ARCHIVE') ORDER BY r.id", arrayOf(owner)).use { while (it.moveToNext()) { val run = it.getString(2); if (run !in runs) continue
            val context = gson.fromJson(it.getString(1), PracticeContext::class.java); val body = context.body?.let(gson::toJson) ?: context.answer.resultSnapshot
            result += HistoryRecord("context:${it.getString(0)}", run, "旧原题归档", context.answer.copy(resultSnapshot = body)) } }
        for (raw in legacyRows(owner, scope)) {
            val id = raw.stringOrNull("exerciseOpenId") ?: continue; val value = raw.stringOrNull("answer") ?: continue
            // Legacy rows have no run, so they get a key derived from a hash of the row and a
            // label that depends on the scope's mode.
            result += HistoryRecord("legacy:${sha256(raw.toString())}", null, if (scope.businessMode == "CHAPTER") "旧版来源" else "旧共享来源（范围未知）", PracticeAnswer(id, value, null, "UNGRADED", null, false))
        }
        // Deduplicates on run, exercise, answer, draft, revision and snapshot. The first
        // occurrence wins, so earlier sources take precedence.
        return result.distinctBy { listOf(it.runId, it.answer.exerciseOpenId, it.answer.answer, it.answer.draftAnswer, it.answer.contentRevision, it.answer.resultSnapshot) }
    }

    internal fun putRevision(db: SQLiteDatabase, owner: String, type: String, id: String, value: Any) {
        // Upserts by owner, type and id.
        db.execSQL("INSERT OR REPLACE INTO revision_state(owner,type,id,payload) VALUES(?,?,?,?)", arrayOf(owner, type, id, gson.toJson(value)))
        // Counted on every LOCAL_RUN write, including writes that the enclosing transaction later
        // rolls back.
        if (type == "LOCAL_RUN") localRunWrites.incrementAndGet()
    }

    /**
     * Returns null when no row exists. Deserializing into klass throws if the stored JSON does not
     * fit.
     */
    internal fun <T> revision(owner: String, type: String, id: String, klass: Class<T>): T? =
        readableDatabase.rawQuery("SELECT payload FROM revision_state WHERE owner=? AND type=? AND id=?", arrayOf(owner, type, id)).use { if (it.moveToFirst()) gson.fromJson(it.getString(0), klass) else null }

    /**
     * Follows the active3: pointer to the protocol-3 run record.
     */
    fun revisionRun(owner: String, scope: PracticeScope): PracticeRun? = meta(owner, "active3:${scope.key}")?.let { revision(owner, "RUN", it, PracticeRun::class.java) }

    fun createRevisionRun(owner: String, scope: PracticeScope, manifest: PracticeManifest): PracticeRun = transaction { db ->
        RevisionRunCreator(manifest, scope, this, owner)(db)
    }

    /**
     * Builds a protocol-3 event with a fresh id, carrying the scope's type, key, layer and mode.
     */
    internal fun event(run: PracticeRun, scope: PracticeScope, type: String, seq: Long): PracticeEvent =
        PracticeEvent(UUID.randomUUID().toString(), type, seq, run.runId, scope.subject, run.manifestId, scope.scopeType, scope.key, layerOpenId = scope.layerOpenId, protocolVersion = 3, businessMode = scope.businessMode)

    /**
     * Resolves the exercise's head pointer, then loads the context it names.
     */
    fun context(owner: String, run: String, exercise: String): PracticeContext? = meta(owner, "head3:$run:$exercise")?.let { revision(owner, "CONTEXT", it, PracticeContext::class.java) }

    fun contextById(owner: String, id: String): PracticeContext? = revision(owner, "CONTEXT", id, PracticeContext::class.java)

    fun revisionAnswers(owner: String, run: String): Map<String, PracticeAnswer> =
        readableDatabase.rawQuery("SELECT payload FROM revision_state WHERE owner=? AND type='CONTEXT'", arrayOf(owner)).use { cursor ->
            val result = LinkedHashMap<String, PracticeAnswer>()
            // Scans every CONTEXT row of the owner. A row counts only when it is the current head
            // for this run and exercise, and its snapshot is stripped.
            while (cursor.moveToNext()) {
                val context = gson.fromJson(cursor.getString(0), PracticeContext::class.java)
                // 只取每道题当前指向的上下文
                if (meta(owner, "head3:$run:${context.answer.exerciseOpenId}") == context.answer.contentContextId) result[context.answer.exerciseOpenId] = context.answer.copy(resultSnapshot = null)
            }
            result
        }

    fun saveRevisionAnswer(owner: String, scope: PracticeScope, run: PracticeRun, item: PracticeManifestItem, body: PracticeContent, value: String, submit: Boolean, expectedContextId: String? = null): PracticeAnswer = transaction { db ->
        SaveRevisionAnswerAction(run, scope, body, item, value, this, owner, expectedContextId, submit)(db)
    }

    internal fun contextEvent(run: PracticeRun, scope: PracticeScope, row: PracticeContext, type: String, seq: Long): PracticeEvent {
        val payload = mapOf(
            "type" to row.body?.type,
            "snapshotRef" to row.answer.snapshotRef,
            "selectedOptionCodes" to (row.answer.answer ?: row.answer.draftAnswer ?: "").filter { it in 'A'..'F' },
        )
        return event(run, scope, type, seq).copy(
            exerciseOpenId = row.answer.exerciseOpenId, draftAnswer = row.answer.draftAnswer, contentRevision = row.answer.contentRevision, payload = payload,
            clientAnsweredAt = if (row.firstDirty > 0L) row.firstDirty else System.currentTimeMillis(),
            contentContextId = row.answer.contentContextId, snapshotRef = row.answer.snapshotRef, grantId = row.answer.grantId,
        )
    }

    /**
     * The action object itself is passed as the transaction block.
     */
    fun switchContext(owner: String, scope: PracticeScope, run: PracticeRun, item: PracticeManifestItem, next: PracticeContent): PracticeAnswer = transaction(PracticeV2StoreSwitchContext(run, scope, next, item, this, owner))

    fun revisionCursor(owner: String, scope: PracticeScope, run: PracticeRun, id: String) = transaction {
        // Stores the new cursor in the RUN record at once, but leaves the event to
        // materializeDirty.
        putRevision(it, owner, "RUN", run.runId, run.copy(currentExerciseId = id))
        val key="cursorDirty:${run.runId}"
        val old=meta(owner,key)?.let{gson.fromJson(it,JsonObject::class.java)}
        // Keeps the time of the first unsynced cursor move across later moves.
        putMeta(it,owner,key,gson.toJson(mapOf("id" to id,"firstDirty" to (old?.get("firstDirty")?.asLong ?: System.currentTimeMillis()))))
    }

    fun materializeDirty(owner: String) = transaction { materializeDirty(it, owner) }

    /**
     * Turns unsynced local state into outbox events: one SAVE_DRAFT per dirty head context, then
     * one MOVE_CURSOR per cursorDirty marker.
     */
    internal fun materializeDirty(db: SQLiteDatabase, owner: String) {
        db.rawQuery("SELECT id,payload FROM revision_state WHERE owner=? AND type='CONTEXT'", arrayOf(owner)).use {
            while (it.moveToNext()) {
                val row = gson.fromJson(it.getString(1), PracticeContext::class.java)
                // A row counts as dirty while its generation is ahead of the generation last
                // materialized.
                if (row.generation <= row.materialized) continue
                val run = meta(owner, "contextRun:${it.getString(0)}")?.let{id->revision(owner,"RUN",id,PracticeRun::class.java)} ?: continue
                // Only the context that is currently the exercise's head produces an event.
                // Replaced contexts stay dirty.
                if (meta(owner, "head3:${run.runId}:${row.answer.exerciseOpenId}") != row.answer.contentContextId) continue
                val subject=meta(owner,"runSubject:${run.runId}").orEmpty()
                val scope=PracticeScope(subject,run.businessMode,if(run.layerOpenId!=null)"LAYER" else "SUBJECT",run.layerOpenId)
                // Without a stored runSubject for the run, no event is built and the row stays
                // dirty for a later pass.
                if (subject.isBlank()) continue
                queue(db,owner,contextEvent(run,scope,row,"SAVE_DRAFT",nextSeq(db)))
                // Recording the materialized generation makes the next pass skip this row. Several
                // edits between passes produce one event.
                putRevision(db, owner, "CONTEXT", it.getString(0), row.copy(materialized = row.generation))
            }
        }
        db.rawQuery("SELECT k,v FROM meta WHERE owner=? AND k LIKE 'cursorDirty:%'", arrayOf(owner)).use {
            while(it.moveToNext()){
                // If the RUN record is missing, the marker is left in place.
                val run=revision(owner,"RUN",it.getString(0).removePrefix("cursorDirty:"),PracticeRun::class.java)?:continue
                val subject=meta(owner,"runSubject:${run.runId}")?:continue
                // The event reports the cursor stored in the RUN record, which revisionCursor
                // already updated.
                queue(db,owner,event(run,PracticeScope(subject,run.businessMode,if(run.layerOpenId==null)"SUBJECT" else "LAYER",run.layerOpenId),"MOVE_CURSOR",nextSeq(db)).copy(currentExerciseId=run.currentExerciseId))
                // The marker is removed in the same transaction as its event, so a rollback keeps
                // both unchanged.
                db.delete("meta","owner=? AND k=?",arrayOf(owner,it.getString(0)))
            }
        }
    }

    /**
     * Raises cacheGeneration, then deletes every question_cache row of every owner, and returns
     * the number of deleted rows.
     */
    fun clearRebuildableCache(): Int = transaction { db -> putMeta(db,"","cacheGeneration",((meta("","cacheGeneration")?.toLongOrNull()?:0L)+1).toString()); db.delete("question_cache", null, null) }

    fun cacheGeneration(): Long = meta("","cacheGeneration")?.toLongOrNull()?:0L

    /**
     * Returns false only for unsupported entities. Anything it records, skips or ignores as stale
     * returns true.
     */
    fun applyRevisionRemote(owner: String, subject: String, entity: JsonObject): Boolean {
        val type = entity.get("entityType")?.asString ?: return false
        val payload = entity.getAsJsonObject("payload") ?: return false
        val protocol = payload.get("protocolVersion")?.asInt ?: 2
        // A missing protocolVersion counts as 2. Below 3, only context, head and archive entities
        // are applied, so a version-2 RUN returns false.
        if (type !in setOf("RUN","SCOPE","ANSWER_CONTEXT","ANSWER_HEAD","DRAFT_ARCHIVE") || (protocol < 3 && type !in setOf("ANSWER_CONTEXT","ANSWER_HEAD","DRAFT_ARCHIVE"))) return false
        val id=entity.get("entityId")?.asString?:return true
        val deleted=entity.get("deleted")?.asBoolean?:false
        // Writes use the writable database directly: each statement commits on its own unless the
        // calling thread already holds a transaction.
        val db=writableDatabase
        val oldRemote=revision(owner,"REMOTE_$type",id,JsonObject::class.java)
        // A remote revision older than the one already stored is ignored.
        if((oldRemote?.get("serverRevision")?.asLong?:0)>(payload.get("serverRevision")?.asLong?:0)) return true
        // The remote copy is stored before any type-specific step, so it is kept even when the
        // local state is not updated. restoreAuthoritativeHead reads these copies later.
        putRevision(db,owner,"REMOTE_$type",id,payload)
        if(type=="RUN"){ val run=payload.stringOrNull("runId")?:id; val mode=payload.stringOrNull("businessMode") ?: "SEQUENTIAL"
            val scope=PracticeScope(subject,mode,payload.stringOrNull("scopeType") ?: "SUBJECT",payload.stringOrNull("layerOpenId"))
            val manifest=payload.stringOrNull("manifestId")?:return true
            // Any outbox row for this run counts as pending, whatever its status.
            val pending=db.rawQuery("SELECT 1 FROM outbox WHERE owner=? AND run=? LIMIT 1", arrayOf(owner,run)).use{it.moveToFirst()}
            // A deleted or archived run clears the active3 pointer only if that pointer still
            // names this run.
            if(deleted || payload.stringOrNull("state")=="ARCHIVED"){db.delete("meta","owner=? AND k=? AND v=?",arrayOf(owner,"active3:${scope.key}",run));return true}
            // While local events for the run exist, its local RUN record is left alone.
            if(pending) return true
            val current=payload.stringOrNull("currentExerciseId")
            // The local record is rebuilt as protocol 3 with the server revision and the scope
            // derived from the payload.
            putRevision(db,owner,"RUN",run,PracticeRun(run,manifest,current,(payload.get("serverRevision")?.asLong?:0L),3,scope.key,scope.businessMode,scope.layerOpenId))
            putMeta(db,owner,"runSubject:$run",subject)
        }
        if(type=="SCOPE"){
            val key=payload.stringOrNull("scopeKey")?:return true
            val run=payload.stringOrNull("runId")?:return true
            // Looks for a queued CREATE_RUN, in any status, for the run that is currently active
            // for this scope key.
            val pending=db.rawQuery("SELECT 1 FROM outbox WHERE owner=? AND run=? AND event_type='CREATE_RUN' LIMIT 1", arrayOf(owner,meta(owner,"active3:$key").orEmpty())).use{it.moveToFirst()}
            putMeta(db,owner,"cloud3:$key",run)
            putMeta(db,owner,"scopeRevision3:$key",(payload.get("serverRevision")?.asLong?:0).toString())
            putMeta(db,owner,"scopeDeleted3:$key",deleted.toString())
            if(deleted){db.delete("meta","owner=? AND k=? AND v=?",arrayOf(owner,"active3:$key",run));db.delete("meta","owner=? AND k=?",arrayOf(owner,"cloud3:$key"))}
            // The active pointer moves to the server's run only when the scope is not deleted and
            // no local run creation for the current run is queued.
            if(!deleted && !pending) putMeta(db,owner,"active3:$key",run)
        }
        if(type=="ANSWER_CONTEXT"){
            val run=payload.stringOrNull("runId")?:return true; val exercise=payload.stringOrNull("exerciseOpenId")?:return true; val id=payload.stringOrNull("contentContextId")?:return true
            val old=revision(owner,"CONTEXT",id,PracticeContext::class.java)
            val pending=hasPendingContext(db,owner,run,exercise)
            // Nothing is applied while the entity is deleted, while local events for the exercise
            // are pending, or while the stored context has unmaterialized edits.
            if(deleted||pending||(old!=null&&old.generation!=old.materialized)) return true
            // A stored body whose content revision or snapshot differs from the server's makes
            // this throw.
            old?.body?.let{if(it.contentRevision!=payload.stringOrNull("contentRevision")||it.snapshotRef!=payload.stringOrNull("snapshotRef")) throw IllegalArgumentException("Conflicting immutable context revision")}
            // The local snapshot is carried over, because the server payload has none.
            val answer=PracticeAnswer(exercise,payload.stringOrNull("submittedAnswer"),payload.stringOrNull("draftAnswer"),payload.stringOrNull("clientResult")?:"UNGRADED",payload.stringOrNull("contentRevision"),payload.stringOrNull("answerStatus")=="SUBMITTED",old?.answer?.resultSnapshot,id,payload.stringOrNull("snapshotRef"),payload.stringOrNull("grantId"))
            putRevision(db,owner,"CONTEXT",id,PracticeContext(answer,old?.body))
            putMeta(db,owner,"contextRun:$id",run)
        }
        if(type=="DRAFT_ARCHIVE"){
            if(deleted) return true
            val contextId=payload.stringOrNull("contentContextId")?:return true; val run=payload.stringOrNull("runId")?:return true; val exercise=payload.stringOrNull("exerciseOpenId")?:return true
            val old=revision(owner,"CONTEXT",contextId,PracticeContext::class.java)
            val answer=PracticeAnswer(exercise,null,payload.stringOrNull("draftAnswer"),"UNGRADED",payload.stringOrNull("contentRevision"),false,null,contextId,payload.stringOrNull("snapshotRef"),payload.stringOrNull("grantId"))
            // The stored body is kept only when it describes the same snapshot and revision.
            val body=old?.body?.takeIf{it.snapshotRef==answer.snapshotRef&&it.contentRevision==answer.contentRevision}
            // Archives are keyed by the remote entity id.
            putRevision(db,owner,"DRAFT_ARCHIVE","archive:$id",PracticeContext(answer,body))
            putMeta(db,owner,"contextRun:archive:$id",run)
        }
        if(type=="ANSWER_HEAD"){
            val run=payload.stringOrNull("runId")?:return true; val exercise=payload.stringOrNull("exerciseOpenId")?:return true
            val revision=payload.get("serverRevision")?.asLong?:0
            val current=meta(owner,"headRevision:$run:$exercise")?.toLongOrNull()?:0
            // Server revisions lower than the last recorded one are ignored, while equal ones are
            // applied again.
            if(revision<current) return true
            val pending=hasPendingContext(db,owner,run,exercise)
            val local=context(owner,run,exercise)
            // The revision is recorded even when the pointer below stays put, so later heads are
            // compared against it.
            putMeta(db,owner,"headRevision:$run:$exercise",(payload.get("serverRevision")?.asLong?:0).toString())
            // Pending events or unmaterialized edits keep the local head pointer unchanged.
            if(pending||local!=null&&local.generation!=local.materialized) return true
            val id=payload.stringOrNull("contentContextId")?:return true
            putMeta(db,owner,"head3:$run:$exercise",id)
        }
        return true
    }

    /**
     * position is 1-based for a run in progress and 0 for an unstarted chapter, as built in
     * chapterPosition.
     */
    data class PracticePosition(val position: Int, val total: Int)

    // Pending answer events for this exercise, ignoring contexts whose switch was refused by the server.
    internal fun hasPendingContext(db: SQLiteDatabase, owner: String, run: String, exercise: String): Boolean = db.rawQuery(
        "SELECT 1 FROM outbox o WHERE owner=? AND run=? AND exercise=? AND status='PENDING' AND event_type IN ('SAVE_DRAFT','SUBMIT_ANSWER','SWITCH_CONTENT_CONTEXT') AND NOT EXISTS (SELECT 1 FROM outbox failed WHERE failed.owner=o.owner AND failed.context=o.context AND failed.event_type='SWITCH_CONTENT_CONTEXT' AND failed.status IN ('CONFLICT','REJECTED')) LIMIT 1",
        arrayOf(owner, run, exercise)
    ).use { it.moveToFirst() }

    // The remote head with the highest server revision for this exercise.
    internal fun authoritativeHead(db: SQLiteDatabase, owner: String, run: String, exercise: String): JsonObject? {
        val heads = mutableListOf<JsonObject>()
        db.rawQuery("SELECT payload FROM revision_state WHERE owner=? AND type='REMOTE_ANSWER_HEAD'", arrayOf(owner)).use { cursor ->
            while (cursor.moveToNext()) {
                val head = gson.fromJson(cursor.getString(0), JsonObject::class.java)
                if (head.stringOrNull("runId") == run && head.stringOrNull("exerciseOpenId") == exercise) heads.add(head)
            }
        }
        // A missing serverRevision counts as 0. Among equal maxima, the first row read is
        // returned.
        return heads.maxByOrNull { it.get("serverRevision")?.asLong ?: 0L }
    }

    internal fun restoreAuthoritativeHead(
        db: SQLiteDatabase,
        owner: String,
        run: String,
        exercise: String,
        force: Boolean = true
    ) {
        val head = authoritativeHead(db, owner, run, exercise) ?: return
        // With force false, a head older than the locally recorded head revision leaves everything
        // as it is.
        if (!force) {
            val headRevision = head.get("serverRevision")?.asLong ?: 0L
            val localRevision = meta(owner, "headRevision:$run:$exercise")?.toLongOrNull() ?: 0L
            if (headRevision < localRevision) return
        }
        val contextId = head.stringOrNull("contentContextId") ?: return
        // When the head's context is not stored locally, it is rebuilt from the stored remote
        // context copies, without a body.
        if (revision(owner, "CONTEXT", contextId, PracticeContext::class.java) == null) {
            db.rawQuery("SELECT payload FROM revision_state WHERE owner=? AND type='REMOTE_ANSWER_CONTEXT'", arrayOf(owner)).use { cursor ->
                while (cursor.moveToNext()) {
                    val payload = gson.fromJson(cursor.getString(0), JsonObject::class.java)
                    if (payload.stringOrNull("runId") != run || payload.stringOrNull("exerciseOpenId") != exercise || payload.stringOrNull("contentContextId") != contextId) continue
                    val answer = PracticeAnswer(exercise, payload.stringOrNull("submittedAnswer"), payload.stringOrNull("draftAnswer"), payload.stringOrNull("clientResult") ?: "UNGRADED", payload.stringOrNull("contentRevision"), payload.stringOrNull("answerStatus") == "SUBMITTED", null, contextId, payload.stringOrNull("snapshotRef"), payload.stringOrNull("grantId"))
                    putRevision(db, owner, "CONTEXT", contextId, PracticeContext(answer, null))
                    putMeta(db, owner, "contextRun:$contextId", run)
                }
            }
        }
        // The pointer and its revision are written together so that later ANSWER_HEAD comparisons
        // see the restored revision.
        putMeta(db, owner, "head3:$run:$exercise", contextId)
        putMeta(db, owner, "headRevision:$run:$exercise", (head.get("serverRevision")?.asLong ?: 0L).toString())
    }

    /**
     * Returns false when the scope is marked deleted, when no cloud run is recorded, or when that
     * run has no RUN record.
     */
    fun selectCloudRevisionRun(owner: String, scope: PracticeScope): Boolean = transaction { db ->
        if (meta(owner, "scopeDeleted3:${scope.key}") == "true") return@transaction false
        val run = meta(owner, "cloud3:${scope.key}") ?: return@transaction false
        if (revision(owner, "RUN", run, PracticeRun::class.java) == null) return@transaction false
        putMeta(db, owner, "active3:${scope.key}", run)
        true
    }

    fun retainRevisionBody(owner: String, run: String, exercise: String, body: PracticeContent): Unit = transaction { db ->
        val current = context(owner, run, exercise) ?: return@transaction
        // The body must carry the context's content revision and snapshot, or this throws.
        require(current.answer.contentRevision == body.contentRevision && current.answer.snapshotRef == body.snapshotRef)
        // The head context is assumed to carry its own contentContextId.
        putRevision(db, owner, "CONTEXT", current.answer.contentContextId!!, current.copy(body = body))
    }

    fun contextHistory(owner: String, run: String, exercise: String): List<PracticeContext> = readableDatabase.rawQuery("SELECT id,payload FROM revision_state WHERE owner=? AND type IN ('CONTEXT','DRAFT_ARCHIVE')", arrayOf(owner)).use { cursor ->
        val rows = mutableListOf<PracticeContext>()
        while (cursor.moveToNext()) {
            // Each CONTEXT and DRAFT_ARCHIVE row costs one meta lookup to find its run, and rows
            // of other runs are skipped.
            if (meta(owner, "contextRun:${cursor.getString(0)}") != run) continue
            val row = gson.fromJson(cursor.getString(1), PracticeContext::class.java)
            if (row.answer.exerciseOpenId != exercise) continue
            // A row without a body borrows the stored context body while it still matches the row's revision.
            val body = row.body ?: row.answer.contentContextId?.let { revision(owner, "CONTEXT", it, PracticeContext::class.java)?.body }?.takeIf { it.contentRevision == row.answer.contentRevision && it.snapshotRef == row.answer.snapshotRef }
            rows.add(row.copy(body = body))
        }
        // Rows that agree on context, answer, draft and revision are kept once, the first one
        // winning.
        rows.distinctBy { listOf(it.answer.contentContextId, it.answer.answer, it.answer.draftAnswer, it.answer.contentRevision) }
    }

    /**
     * Collects exercise ids of submitted contexts linked to the run, in the order the rows are
     * read.
     */
    fun revisionAnsweredIds(owner: String, run: String): Set<String> = readableDatabase.rawQuery(
        "SELECT id,payload FROM revision_state WHERE owner=? AND type='CONTEXT'",
        arrayOf(owner)
    ).use { cursor ->
        val ids = linkedSetOf<String>()
        while (cursor.moveToNext()) {
            if (meta(owner, "contextRun:${cursor.getString(0)}") != run) continue
            val row = gson.fromJson(cursor.getString(1), PracticeContext::class.java)
            if (row.answer.submitted) ids.add(row.answer.exerciseOpenId)
        }
        ids
    }

    fun retainContextBody(owner: String, id: String, body: PracticeContent): Unit = transaction { db ->
        val current = revision(owner, "CONTEXT", id, PracticeContext::class.java) ?: return@transaction
        // Unlike retainRevisionBody, this targets one context id directly rather than the
        // exercise's current head.
        require(current.answer.snapshotRef == body.snapshotRef && current.answer.contentRevision == body.contentRevision)
        putRevision(db, owner, "CONTEXT", id, current.copy(body = body))
    }

    fun preserveLegacy(context: Context, owner: String, discipline: String, subject: String): Unit = transaction(PreserveLegacyAction(owner, context, subject, this, discipline))

    /**
     * When no discipline is passed, it is read from PracticePreferences.
     */
    fun preserveChapterLegacy(context: Context, owner: String, scope: PracticeScope, discipline: String = PracticePreferences.subjectFor(context)): Unit = transaction(ChapterLegacyPreserver(owner, context, this, scope, discipline))

    /**
     * Lists only unacknowledged shared and chapter chunks whose source names this subject in a
     * middle segment, each as source, hash and rows.
     */
    fun legacy(owner: String, subject: String): List<JsonObject> = readableDatabase.rawQuery(
        "SELECT source,hash,payload FROM legacy WHERE owner=? AND (source LIKE ? OR source LIKE ?) AND acked=0",
        arrayOf(
            owner,
            "android_shared:%:$subject:%",
            "android_chapter:%:$subject:%"
        )
    ).use { cursor ->
        val items = mutableListOf<JsonObject>()
        while (cursor.moveToNext()) {
            items.add(JsonObject().apply {
                addProperty("source", cursor.getString(0))
                addProperty("sourceHash", cursor.getString(1))
                add("baselineRows", gson.fromJson(cursor.getString(2), JsonArray::class.java))
            })
        }
        items
    }

    fun acknowledgeLegacy(owner: String, source: String, hash: String, unresolved: Boolean): Unit = transaction {
        // Delegates to AcknowledgeLegacyTransaction inside one transaction.
        AcknowledgeLegacyTransaction(unresolved, owner, source, hash)(it)
    }

    fun applyRemote(owner: String, subject: String, items: List<JsonObject>, token: String?): Unit = transaction(ApplyRemoteTransaction(items, token, this, owner, subject))

    /**
     * Summary of a scope's frozen legacy data. sources lists the chunk ids that legacyRows must
     * find, and sourceHash covers the whole deduplicated row set.
     */
    data class LegacySummary(val owner: String, val subject: String, val scopeKey: String, val businessMode: String,
                             val layerOpenId: String?, val recordedIds: Int, val reportedCount: Int?,
                             val cursorExerciseId: String?, val cursorIndex: Int?, val sourceHash: String,
                             val sources: List<String>, val capturedAt: Long,
                             val reportedCountRaw: String? = null, val cursorIndexRaw: String? = null,
                             val scopeVerified: Boolean = true) {
        // Builds up to three parts joined by "；", or null when none applies. reportedCount 12,
        // recordedIds 5 and cursorIndex 3 give three parts, with the cursor shown as item 4. The
        // exercise-cursor part appears only when there is no index.
        fun displayText(): String? = buildList {
            reportedCount?.takeIf { it > 0 }?.let { add("旧版已练习 $reportedCount 题") }
            if (recordedIds > 0) {
                // 旧共享作答没有作用域和题库版本。
                add(if (scopeVerified) "旧作答 $recordedIds 题（版本未知）" else "旧共享作答 $recordedIds 题（范围、版本未知）")
            }
            cursorIndex?.takeIf { it >= 0 }?.let { add("旧断点第 ${it + 1L} 题（仅参考）") }
                ?: cursorExerciseId?.takeIf { it.isNotBlank() }?.let { add("旧题目断点已保留") }
        }.takeIf { it.isNotEmpty() }?.joinToString("；")
    }

    /**
     * answered counts submitted local answers only, not drafts.
     */
    data class ChapterProgress(val answered: Int, val total: Int)
    data class HistoryRecord(val key: String, val runId: String?, val origin: String, val answer: PracticeAnswer)

    /**
     * Shared across every store instance in the process.
     */
    companion object {
        /**
         * Counts LOCAL_RUN writes made by any store in this process.
         */
        private val localRunWrites = AtomicLong()

        /**
         * Comparing two readings shows whether any LOCAL_RUN write happened between them.
         */
        fun localRunEpoch(): Long = localRunWrites.get()

        /**
         * Lowercase hex of the UTF-8 bytes, always 64 characters.
         */
        fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        /**
         * Only the listed choice-style types are graded. Any other type, or a blank standard
         * answer, gives UNGRADED.
         */
        fun grade(type: String, standard: String?, value: String): String = when {
            type !in setOf("SINGLE_CHOICE", "MULTIPLE_CHOICE", "MATERIAL_SINGLE_CHOICE", "DETERMINE", "COMPREHENSIVE_KNOWLEDGE")
                || standard.isNullOrBlank() -> "UNGRADED"
            gradeNormalized(standard) == gradeNormalized(value) -> "CORRECT"
            else -> "WRONG"
        }

        /**
         * Compares letter sets, ignoring case, order, repeats and separators. "a, c", "CA" and
         * "AAC" all give {A, C}, so each matches a standard of "AC".
         */
        private fun gradeNormalized(value: String): Set<Char> =
            value.uppercase().filter { it in 'A'..'Z' }.toSet()

        /**
         * Substring check on the raw value, case-sensitive: "AC" selects A and C, while lowercase
         * letters select nothing.
         */
        private fun selectedOptions(content: PracticeContent?, value: String): Map<String, String?> =
            listOf("A" to content?.optionA, "B" to content?.optionB, "C" to content?.optionC,
                "D" to content?.optionD, "E" to content?.optionE, "F" to content?.optionF)
                .filter { (key, _) -> key in value }.toMap()

        /**
         * Returns null for a missing key or a JSON null. A non-primitive value makes asString
         * throw.
         */
        private fun JsonObject.stringOrNull(key: String): String? =
            get(key)?.takeIf { !it.isJsonNull }?.asString

        /**
         * The extension and this function would compile to the same JVM signature, so the JvmName
         * keeps them apart.
         */
        @JvmName("stringOrNullOf")
        fun stringOrNull(obj: JsonObject, key: String): String? = obj.stringOrNull(key)
    }
}
