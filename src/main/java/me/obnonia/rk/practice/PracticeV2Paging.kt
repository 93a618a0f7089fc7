/*
 * Cuts a manifest into fixed pages of exercise ids and checks fetched bodies against the requested
 * ids before keying them by id.
 */
package me.obnonia.rk.practice

object PracticeV2Paging {
    const val BODY_BATCH_SIZE = 50

    /**
     * For example, position 123 with batchSize 50 starts the page at 100, giving ids 100..149, or
     * fewer at the list end.
     */
    fun batchIds(items: List<PracticeManifestItem>, position: Int, batchSize: Int): List<String> {
        require(batchSize in 1..BODY_BATCH_SIZE)
        require(position in items.indices)
        // Ids of the whole batch that contains the given position
        return items.drop((position / batchSize) * batchSize).take(batchSize).map { it.exerciseOpenId }
    }

    /**
     * There may be fewer bodies than ids; a duplicate or an unrequested id throws
     * IllegalArgumentException.
     */
    fun merge(ids: List<String>, items: List<PracticeContent>): Map<String, PracticeContent> {
        require(items.map { it.exerciseOpenId }.distinct().size == items.size) { "Duplicate body identity" }
        require(items.all { it.exerciseOpenId in ids }) { "Unexpected body identity" }
        return items.associateBy { it.exerciseOpenId }
    }
}
