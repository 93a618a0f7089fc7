/*
 * Decides whether revision-based practice runs can be created and validates batches of content
 * bodies against revision rules. mergeLocal and merge first require a batch to match its requested
 * ids exactly, then key the bodies by exercise id; merge fills UNCHANGED entries from a prior
 * cache only when the content revisions match.
 */
package me.obnonia.rk.practice

object PracticeRevisionPolicy {
    /**
     * Needs capabilities to be present and a protocol of 3 or higher; the chapter flags matter
     * only when chapter is true.
     */
    fun canCreate(config: PracticeV2Config, chapter: Boolean): Boolean {
        val caps = config.capabilities ?: return false
        return config.enabled && config.revisionEnabled && config.maxProtocolVersion >= 3 &&
            caps.contentResolveV1 && caps.revisionArchiveV1 && caps.revisionBoundSyncV1 &&
            (!chapter || (config.chapterEnabled && caps.chapterRunV1))
    }

    /**
     * Clamps to 2 or 3: for example, 5 gives 3 and 1 gives 2.
     */
    fun protocol(value: Int): Int = if (value >= 3) 3 else 2

    fun profile(protocol: Int): String = if (protocol >= 3) "REVISION_V1" else "LEGACY_V2"

    /**
     * A null body gives false through the == true comparison.
     */
    fun complete(body: PracticeContent?): Boolean = body?.let {
        it.status == "AVAILABLE" &&
            !it.question.isNullOrBlank() &&
            !it.contentRevision.isNullOrBlank()
    } == true

    fun localComplete(body: PracticeContent?): Boolean = body?.let {
        complete(it) && !it.exerciseOpenId.isNullOrBlank() && it.answer != null && !it.type.isNullOrBlank()
    } == true

    /**
     * Terminal statuses count as cached even without a question or revision.
     */
    fun cachedComplete(body: PracticeContent?): Boolean =
        complete(body) || body?.status in setOf("REMOVED", "OUT_OF_SCOPE", "CONTENT_INVALID")

    fun mergeLocal(ids: List<String>, items: List<PracticeContent>): Map<String, PracticeContent> {
        // Rejects empty, oversized or duplicate id lists before matching bodies one-to-one.
        require(ids.size in 1..PracticeV2Paging.BODY_BATCH_SIZE)
        require(ids.distinct().size == ids.size)
        require(items.size == ids.size && items.map { it.exerciseOpenId }.toSet() == ids.toSet()) {
            "Missing/duplicate/unexpected local body identity"
        }
        require(items.all {
            if (it.status == "AVAILABLE") localComplete(it)
            else it.status in setOf("REMOVED", "OUT_OF_SCOPE", "CONTENT_INVALID")
        }) {
            "Incomplete local body"
        }
        return items.associateBy { it.exerciseOpenId }
    }

    fun merge(ids: List<String>, items: List<PracticeContent>, cache: Map<String, PracticeContent>): Map<String, PracticeContent> {
        require(ids.size in 1..PracticeV2Paging.BODY_BATCH_SIZE && ids.distinct().size == ids.size)
        require(items.size == ids.size && items.map { it.exerciseOpenId }.toSet() == ids.toSet()) {
            "Missing/duplicate/unexpected body identity"
        }
        return items.associate { item ->
            val resolved = if (item.status == "UNCHANGED") {
                val old = cache[item.exerciseOpenId]
                // An UNCHANGED entry reuses the cached body and takes only the new snapshotRef and
                // grantId; a missing or mismatched cache entry fails the whole batch.
                if (old != null && complete(old) && old.contentRevision == item.contentRevision) {
                    old.copy(snapshotRef = item.snapshotRef, grantId = item.grantId)
                } else {
                    throw IllegalArgumentException("UNCHANGED_WITHOUT_BODY")
                }
            } else {
                item
            }
            // This check runs after resolution, so a reused cached body must also carry the new
            // grant.
            if (resolved.status == "AVAILABLE" &&
                (!complete(resolved) || resolved.snapshotRef.isNullOrBlank() || resolved.grantId.isNullOrBlank())
            ) {
                throw IllegalArgumentException("Missing revision grant")
            }
            item.exerciseOpenId to resolved
        }
    }

    /**
     * A remote head without a context id never counts as changed; a null presented answer against
     * one that has an id does.
     */
    fun headChanged(presented: PracticeAnswer?, remote: PracticeAnswer): Boolean =
        remote.contentContextId != null && presented?.contentContextId != remote.contentContextId

    fun unknownSubmitted(answer: PracticeAnswer?, hasOriginal: Boolean): Boolean =
        answer != null && answer.submitted && answer.contentRevision == null && !hasOriginal

    fun presented(original: PracticeContent?, latest: PracticeContent?): PracticeContent? = original ?: latest
}
