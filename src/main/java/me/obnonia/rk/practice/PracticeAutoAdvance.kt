/*
 * Callers take a token from interaction() before saving and pass it to saved(), which posts a task
 * 500 ms later. cancel() bumps the epoch, so older tokens and queued tasks go stale.
 */
package me.obnonia.rk.practice

/** Schedules a delayed advance after a save; only the newest pending one fires, and any interaction cancels it. */
internal class PracticeAutoAdvance(
    private val post: (Runnable, Long) -> Unit,
    private val remove: (Runnable) -> Unit,
) {
    private var epoch: Long = 0
    private var pending: Runnable? = null

    fun interaction(): Long = epoch

    fun cancel() {
        epoch++
        pending?.let(remove)
        pending = null
    }

    fun saved(
        identity: PracticeAdvanceIdentity,
        interaction: Long,
        eligible: Boolean,
        current: () -> PracticeAdvanceIdentity?,
        advance: () -> Unit,
    ) {
        // Gives up unless the token still matches the epoch and the current item still equals
        // identity.
        if (!eligible || interaction != epoch || current() != identity) return
        pending?.let(remove)
        lateinit var task: Runnable
        task = Runnable {
            // A task replaced by a later saved(), or outdated by cancel(), exits without
            // advancing.
            if (pending !== task || interaction != epoch) return@Runnable
            pending = null
            // Bumping here stops any save that took its token before this advance from scheduling
            // another.
            epoch++
            if (current() == identity) {
                advance()
            }
        }
        pending = task
        post(task, 500)
    }
}
