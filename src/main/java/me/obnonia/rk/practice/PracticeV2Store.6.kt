package me.obnonia.rk.practice

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.JsonObject

class PracticeV2Store private constructor(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {
    private val gson = Gson()

    fun switchContext(owner: String, scope: PracticeScope, run: PracticeRun, item: PracticeManifestItem, next: PracticeContent): PracticeAnswer = transaction(switchContextBlock(run, scope, next, item, this, owner))

    fun revisionCursor(owner: String, scope: PracticeScope, run: PracticeRun, id: String) = transaction {
        putRevision(it, owner, "RUN", run.runId, run.copy(currentExerciseId = id))
        // materializeDirty turns this marker into one MOVE_CURSOR event and then deletes it.
        val key="cursorDirty:${run.runId}"
        val old=meta(owner,key)?.let{gson.fromJson(it,JsonObject::class.java)}
        // Keeps the time of the first unsynced cursor move across later moves.
        putMeta(it,owner,key,gson.toJson(mapOf("id" to id,"firstDirty" to (old?.get("firstDirty")?.asLong ?: System.currentTimeMillis()))))
    }

    fun materializeDirty(owner: String) = transaction { materializeDirty(it, owner) }

    private fun materializeDirty(db: SQLiteDatabase, owner: String) {
        db.rawQuery("SELECT id,payload FROM revision_state WHERE owner=? AND type='CONTEXT'", arrayOf(owner)).use {
            while (it.moveToNext()) {
                val row = gson.fromJson(it.getString(1), PracticeContext::class.java)
                if (row.generation <= row.materialized) continue
                val run = meta(owner, "contextRun:${it.getString(0)}")?.let{id->revision(owner,"RUN",id,PracticeRun::class.java)} ?: continue
                // Only the context that the stored head names for this exercise is queued. Other
                // dirty contexts stay dirty and are retried on a later call.
                if (meta(owner, "head3:${run.runId}:${row.answer.exerciseOpenId}") != row.answer.contentContextId) continue
                val subject=meta(owner,"runSubject:${run.runId}").orEmpty()
                val scope=PracticeScope(subject,run.businessMode,if(run.layerOpenId!=null)"LAYER" else "SUBJECT",run.layerOpenId)
                if (subject.isBlank()) continue
                queue(db,owner,contextEvent(run,scope,row,"SAVE_DRAFT",nextSeq(db)))
                // Setting materialized to generation stops the same draft from being queued twice.
                // A later edit raises generation and makes the context dirty again.
                putRevision(db, owner, "CONTEXT", it.getString(0), row.copy(materialized = row.generation, updatedAt = 0))
            }
        }
        db.rawQuery("SELECT k,v FROM meta WHERE owner=? AND k LIKE 'cursorDirty:%'", arrayOf(owner)).use {
            while(it.moveToNext()){
                val run=revision(owner,"RUN",it.getString(0).removePrefix("cursorDirty:"),PracticeRun::class.java)?:continue
                val subject=meta(owner,"runSubject:${run.runId}")?:continue
                queue(db,owner,event(run,PracticeScope(subject,run.businessMode,if(run.layerOpenId==null)"SUBJECT" else "LAYER",run.layerOpenId),"MOVE_CURSOR",nextSeq(db)).copy(currentExerciseId=run.currentExerciseId))
                // The marker is deleted only after its MOVE_CURSOR event is queued. Markers whose
                // run or subject is missing stay and are retried.
                db.delete("meta","owner=? AND k=?",arrayOf(owner,it.getString(0)))
            }
        }
    }

    /**
     * The generation is raised before the cache is cleared: absent becomes 1, then 2. Returns the
     * number of deleted cache rows.
     */
    fun clearRebuildableCache(): Int = transaction { db -> putMeta(db,"","cacheGeneration",((meta("","cacheGeneration")?.toLongOrNull()?:0L)+1).toString()); db.delete("question_cache", null, null) }

    fun cacheGeneration(): Long = meta("","cacheGeneration")?.toLongOrNull()?:0L

    fun applyRevisionRemote(owner: String, subject: String, entity: JsonObject): Boolean {
        val type = entity.get("entityType")?.asString ?: return false
        val payload = entity.getAsJsonObject("payload") ?: return false
        val protocol = payload.get("protocolVersion")?.asInt ?: 2
        // Unknown types, and RUN or SCOPE below protocol 3, return false. A missing
        // protocolVersion counts as 2, so those two types are refused.
        if (type !in setOf("RUN","SCOPE","ANSWER_CONTEXT","ANSWER_HEAD","DRAFT_ARCHIVE") || (protocol < 3 && type !in setOf("ANSWER_CONTEXT","ANSWER_HEAD","DRAFT_ARCHIVE"))) return false
        val id=entity.get("entityId")?.asString?:return true
        val deleted=entity.get("deleted")?.asBoolean?:false
        val db=writableDatabase
        val oldRemote=revision(owner,"REMOTE_$type",id,JsonObject::class.java)
        // A remote revision older than the one already stored is ignored.
        if((oldRemote?.get("serverRevision")?.asLong?:0)>(payload.get("serverRevision")?.asLong?:0)) return true
        // Written before the per-type handling, so the latest remote copy is kept even when the
        // local state is not updated.
        putRevision(db,owner,"REMOTE_$type",id,payload)
        if(type=="RUN"){ val run=payload.stringOrNull("runId")?:id; val mode=payload.stringOrNull("businessMode") ?: "SEQUENTIAL"
            val scope=PracticeScope(subject,mode,payload.stringOrNull("scopeType") ?: "SUBJECT",payload.stringOrNull("layerOpenId"))
            val manifest=payload.stringOrNull("manifestId")?:return true
            val pending=db.rawQuery("SELECT 1 FROM outbox WHERE owner=? AND run=? LIMIT 1", arrayOf(owner,run)).use{it.moveToFirst()}
            if(deleted || payload.stringOrNull("state")=="ARCHIVED"){db.delete("meta","owner=? AND k=? AND v=?",arrayOf(owner,"active3:${scope.key}",run));return true}
            // A run with queued outbox events keeps its local state. The remote payload is still
            // stored above.
            if(pending) return true
            val current=payload.stringOrNull("currentExerciseId")
            putRevision(db,owner,"RUN",run,PracticeRun(run,manifest,current,(payload.get("serverRevision")?.asLong?:0L),3,scope.key,scope.businessMode,scope.layerOpenId))
            putMeta(db,owner,"runSubject:$run",subject)
        }
        if(type=="SCOPE"){
            val key=payload.stringOrNull("scopeKey")?:return true
            val run=payload.stringOrNull("runId")?:return true
            // Checks for a queued CREATE_RUN of the locally active run. While one exists, the
            // remote run is kept in cloud3 but does not replace the active pointer.
            val pending=db.rawQuery("SELECT 1 FROM outbox WHERE owner=? AND run=? AND event_type='CREATE_RUN' LIMIT 1", arrayOf(owner,meta(owner,"active3:$key").orEmpty())).use{it.moveToFirst()}
            putMeta(db,owner,"cloud3:$key",run)
            putMeta(db,owner,"scopeRevision3:$key",(payload.get("serverRevision")?.asLong?:0).toString())
            putMeta(db,owner,"scopeDeleted3:$key",deleted.toString())
            // The active pointer is cleared only if it still names this run, so a different local
            // run keeps its place.
            if(deleted){db.delete("meta","owner=? AND k=? AND v=?",arrayOf(owner,"active3:$key",run));db.delete("meta","owner=? AND k=?",arrayOf(owner,"cloud3:$key"))}
            if(!deleted && !pending) putMeta(db,owner,"active3:$key",run)
        }
        if(type=="ANSWER_CONTEXT"){
            val run=payload.stringOrNull("runId")?:return true; val exercise=payload.stringOrNull("exerciseOpenId")?:return true; val id=payload.stringOrNull("contentContextId")?:return true
            val old=revision(owner,"CONTEXT",id,PracticeContext::class.java)
            val pending=hasPendingContext(db,owner,run,exercise)
            // Local edits win: a pending outbox entry or an unmaterialized generation leaves the
            // local context as it is.
            if(deleted||pending||(old!=null&&old.generation!=old.materialized)) return true
            // A stored context's content revision and snapshot must not change; a mismatch throws
            // instead of merging.
            old?.body?.let{if(it.contentRevision!=payload.stringOrNull("contentRevision")||it.snapshotRef!=payload.stringOrNull("snapshotRef")) throw IllegalArgumentException("Conflicting immutable context revision")}
            val answer=PracticeAnswer(exercise,payload.stringOrNull("submittedAnswer"),payload.stringOrNull("draftAnswer"),payload.stringOrNull("clientResult")?:"UNGRADED",payload.stringOrNull("contentRevision"),payload.stringOrNull("answerStatus")=="SUBMITTED",old?.answer?.resultSnapshot,id,payload.stringOrNull("snapshotRef"),payload.stringOrNull("grantId"))
            putRevision(db,owner,"CONTEXT",id,PracticeContext(answer,old?.body))
            putMeta(db,owner,"contextRun:$id",run)
        }
        if(type=="DRAFT_ARCHIVE"){
            if(deleted) return true
            val contextId=payload.stringOrNull("contentContextId")?:return true; val run=payload.stringOrNull("runId")?:return true; val exercise=payload.stringOrNull("exerciseOpenId")?:return true
            val old=revision(owner,"CONTEXT",contextId,PracticeContext::class.java)
            val answer=PracticeAnswer(exercise,null,payload.stringOrNull("draftAnswer"),"UNGRADED",payload.stringOrNull("contentRevision"),false,null,contextId,payload.stringOrNull("snapshotRef"),payload.stringOrNull("grantId"))
            // The old body is reused only when it has the same snapshot and content revision.
            val body=old?.body?.takeIf{it.snapshotRef==answer.snapshotRef&&it.contentRevision==answer.contentRevision}
            // Archives are keyed by the remote entity id.
            putRevision(db,owner,"DRAFT_ARCHIVE","archive:$id",PracticeContext(answer,body))
            putMeta(db,owner,"contextRun:archive:$id",run)
        }
        if(type=="ANSWER_HEAD"){
            val run=payload.stringOrNull("runId")?:return true; val exercise=payload.stringOrNull("exerciseOpenId")?:return true
            val revision=payload.get("serverRevision")?.asLong?:0
            val current=meta(owner,"headRevision:$run:$exercise")?.toLongOrNull()?:0
            // Only strictly older heads are dropped; an equal revision is applied again.
            if(revision<current) return true
            val pending=hasPendingContext(db,owner,run,exercise)
            val local=context(owner,run,exercise)
            // The head revision is recorded even when the head itself is not applied below, so an
            // older head that arrives later is still rejected.
            putMeta(db,owner,"headRevision:$run:$exercise",(payload.get("serverRevision")?.asLong?:0).toString())
            if(pending||local!=null&&local.generation!=local.materialized) return true
            val id=payload.stringOrNull("contentContextId")?:return true
            putMeta(db,owner,"head3:$run:$exercise",id)
        }
        return true
    }
}
