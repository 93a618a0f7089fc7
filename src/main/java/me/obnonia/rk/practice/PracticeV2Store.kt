package me.obnonia.rk.practice

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

private val localRunWrites = AtomicLong()

// SQLite-backed store for practice manifests, runs, answers and the event outbox.
class PracticeV2Store(
    context: Context,
    databaseName: String = "practice_v2.db"
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, 3) {
    val gson = Gson()

    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        // Forces SQLite to sync on every commit so that committed outbox rows survive power loss,
        // at the cost of write speed.
        db.execSQL("PRAGMA synchronous=FULL")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE meta(owner TEXT NOT NULL,k TEXT NOT NULL,v TEXT NOT NULL,PRIMARY KEY(owner,k))")
        db.execSQL("CREATE TABLE manifest(owner TEXT NOT NULL,subject TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(owner,id))")
        db.execSQL("CREATE TABLE run(owner TEXT NOT NULL,subject TEXT NOT NULL,id TEXT NOT NULL,manifest TEXT NOT NULL,cursor TEXT,revision INTEGER NOT NULL DEFAULT 0,archived INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(owner,id))")
        db.execSQL("CREATE TABLE answer(owner TEXT NOT NULL,run TEXT NOT NULL,exercise TEXT NOT NULL,payload TEXT NOT NULL,seq INTEGER NOT NULL,PRIMARY KEY(owner,run,exercise))")
        db.execSQL("CREATE TABLE attempt(owner TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(owner,id))")
        db.execSQL("CREATE TABLE outbox(owner TEXT NOT NULL,id TEXT NOT NULL,run TEXT NOT NULL,exercise TEXT,context TEXT,event_type TEXT NOT NULL,seq INTEGER NOT NULL,payload TEXT NOT NULL,status TEXT NOT NULL DEFAULT 'PENDING',reason TEXT,PRIMARY KEY(owner,id))")
        // Serves lookups of one owner's outbox rows by status in seq order.
        db.execSQL("CREATE INDEX outbox_pending ON outbox(owner,status,seq)")
        db.execSQL("CREATE TABLE question_cache(owner TEXT NOT NULL,manifest TEXT NOT NULL,exercise TEXT NOT NULL,payload TEXT NOT NULL,touched INTEGER NOT NULL,PRIMARY KEY(owner,manifest,exercise))")
        db.execSQL("CREATE TABLE legacy(owner TEXT NOT NULL,source TEXT NOT NULL,hash TEXT NOT NULL,payload TEXT NOT NULL,acked INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(owner,source,hash))")
        db.execSQL("CREATE TABLE remote(owner TEXT NOT NULL,type TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,deleted INTEGER NOT NULL,PRIMARY KEY(owner,type,id))")
        revisionSchema(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        revisionSchema(db)
    }

    // Ensures the revision table exists and adds the outbox context column to older
    // databases, backfilling it from the stored event payloads.
    private fun revisionSchema(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS revision_state(owner TEXT NOT NULL,type TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(owner,type,id))")
        val columns = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info(outbox)", null).use { cursor ->
            while (cursor.moveToNext()) columns += cursor.getString(1)
        }
        // Fresh databases already have the column from onCreate, so only older files are altered.
        // Rows whose event has no contentContextId keep a NULL context.
        if (!columns.contains("context")) {
            db.execSQL("ALTER TABLE outbox ADD COLUMN context TEXT")
            db.rawQuery("SELECT owner,id,payload FROM outbox", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val event = gson.fromJson(cursor.getString(2), PracticeEvent::class.java)
                    if (event.contentContextId != null) db.execSQL(
                        "UPDATE outbox SET context=? WHERE owner=? AND id=?",
                        arrayOf(event.contentContextId, cursor.getString(0), cursor.getString(1))
                    )
                }
            }
        }
    }

    // Serialises transactions on this instance. Only a normal return marks the transaction
    // successful, so an exception from block rolls back every write it made.
    @Synchronized
    fun <T> transaction(block: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val result = block(db)
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    fun meta(owner: String, key: String): String? = readableDatabase.rawQuery(
        "SELECT v FROM meta WHERE owner=? AND k=?", arrayOf(owner, key)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    fun putMeta(db: SQLiteDatabase, owner: String, key: String, value: String) {
        db.execSQL("INSERT OR REPLACE INTO meta(owner,k,v) VALUES(?,?,?)", arrayOf(owner, key, value))
    }

    fun putRevisionMeta(db: SQLiteDatabase, owner: String, key: String, value: Long) {
        // Never lowers a stored revision: with 7 stored, writing 5 keeps 7 and writing 9 stores 9.
        // A missing or non-numeric value counts as 0.
        val current = meta(owner, key)?.toLongOrNull() ?: 0L
        putMeta(db, owner, key, maxOf(current, value).toString())
    }

    fun setMeta(owner: String, key: String, value: String) = transaction { putMeta(it, owner, key, value) }

    // Runs under the transaction lock so concurrent callers cannot each store a different id. The
    // generated id persists after the first call.
    fun deviceId(): String = transaction { db ->
        meta("", "deviceId") ?: UUID.randomUUID().toString().also { putMeta(db, "", "deviceId", it) }
    }

    fun nextSeq(db: SQLiteDatabase): Long {
        // Device-wide counter under owner "". With "41" stored this returns 42, and an empty store
        // starts at 1. The increment commits or rolls back with the caller's transaction.
        val next = (meta("", "seq")?.toLongOrNull() ?: 0L) + 1L
        putMeta(db, "", "seq", next.toString())
        return next
    }

    fun saveManifest(owner: String, subject: String, value: PracticeManifest) = transaction {
        it.execSQL(
            "INSERT OR REPLACE INTO manifest(owner,subject,id,payload) VALUES(?,?,?,?)",
            arrayOf(owner, subject, value.manifestId, gson.toJson(value))
        )
    }

    fun manifest(owner: String, id: String): PracticeManifest? = readableDatabase.rawQuery(
        "SELECT payload FROM manifest WHERE owner=? AND id=?", arrayOf(owner, id)
    ).use { if (it.moveToFirst()) gson.fromJson(it.getString(0), PracticeManifest::class.java) else null }

    fun activeRun(owner: String, subject: String): PracticeRun? {
        val id = meta(owner, "active:$subject") ?: return null
        return readableDatabase.rawQuery(
            "SELECT id,manifest,cursor,revision FROM run WHERE owner=? AND id=? AND archived=0",
            arrayOf(owner, id)
        ).use {
            if (it.moveToFirst()) PracticeRun(it.getString(0), it.getString(1), it.getString(2), it.getLong(3)) else null
        }
    }

    fun selectCloudRun(owner: String, subject: String): Boolean {
        return transaction { db ->
            val id = meta(owner, "cloudRun:$subject") ?: return@transaction false
            val found = db.rawQuery(
                "SELECT 1 FROM run WHERE owner=? AND id=? AND archived=0",
                arrayOf(owner, id)
            ).use { it.moveToFirst() }
            // The active pointer moves only if the cloud run still exists unarchived. Otherwise
            // the current active run is left unchanged.
            if (found) putMeta(db, owner, "active:$subject", id)
            found
        }
    }

    // A plain INSERT, so a repeated eventId for the same owner fails and rolls back the enclosing
    // transaction.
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
        val previous = activeRun(owner, subject)
        // Archived before the new run is inserted, so at most one unarchived run per subject is
        // pointed to by "active:".
        if (previous != null) db.execSQL("UPDATE run SET archived=1 WHERE owner=? AND id=?", arrayOf(owner, previous.runId))
        // The legacy cursor is used only when no run was active, and only if this manifest still
        // lists that exercise. Otherwise the run starts at the first item, or with a null cursor
        // if the manifest is empty.
        val legacyCursor = if (previous == null) meta(owner, "legacyCursor:$subject")
            ?.takeIf { legacy -> manifest.items.any { it.exerciseOpenId == legacy } } else null
        val run = PracticeRun(UUID.randomUUID().toString(), manifest.manifestId, legacyCursor ?: manifest.items.firstOrNull()?.exerciseOpenId, expectedRevision)
        db.execSQL("INSERT INTO run(owner,subject,id,manifest,cursor,revision) VALUES(?,?,?,?,?,?)", arrayOf(owner, subject, run.runId, run.manifestId, run.currentExerciseId, expectedRevision))
        putMeta(db, owner, "active:$subject", run.runId)
        // The sequence is taken in the same transaction as the run insert, so a failed create
        // consumes no sequence number.
        val eventSeq = nextSeq(db)
        queue(db, owner, PracticeEvent(UUID.randomUUID().toString(), "CREATE_RUN", eventSeq, run.runId, subject, run.manifestId, baseRevision = expectedRevision, finalExerciseId = run.currentExerciseId))
        run
    }

    fun answer(owner: String, run: String, exercise: String): PracticeAnswer? = readableDatabase.rawQuery(
        "SELECT payload FROM answer WHERE owner=? AND run=? AND exercise=?", arrayOf(owner, run, exercise)
    ).use { if (it.moveToFirst()) gson.fromJson(it.getString(0), PracticeAnswer::class.java) else null }

    // Keyed by exercise id. An unknown run yields an empty map.
    fun answers(owner: String, run: String): Map<String, PracticeAnswer> =
        readableDatabase.rawQuery("SELECT exercise,payload FROM answer WHERE owner=? AND run=?", arrayOf(owner, run)).use { cursor ->
            buildMap {
                while (cursor.moveToNext()) put(cursor.getString(0), gson.fromJson(cursor.getString(1), PracticeAnswer::class.java))
            }
        }

}
