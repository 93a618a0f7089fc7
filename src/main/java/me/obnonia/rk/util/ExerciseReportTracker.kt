/*
 * Counts exercise events per user and subject pair and sends one report once the count reaches a
 * threshold loaded through a config callback. record bumps a persisted count, then resolveConfig
 * either delivers at once while the cached threshold is under five minutes old, or queues the
 * identity and starts a single config load. finishConfig stores the threshold and drains the queue
 * into deliver, whose send callback lets finishDelivery mark the state reported. The public and
 * finish methods synchronize on the tracker, so callbacks may answer on any thread.
 */
package me.obnonia.rk.util

import com.google.gson.JsonParser

class ExerciseReportTracker(
    private val storage: Storage,
    private val now: () -> Long,
    private val loadConfig: ((ConfigResult) -> Unit) -> Unit,
    private val isCurrent: (Identity) -> Boolean,
    private val send: (Identity, (Boolean) -> Unit) -> Unit
) {
    interface Storage {
        fun read(key: String): String?
        fun write(key: String, value: String)
    }

    data class Identity(val user: String, val subject: String) {
        val valid: Boolean get() = user.isNotBlank() && subject.isNotBlank()
        val legacyPrefix: String get() = "${user}_$subject"
        /**
         * The user length keeps keys distinct when names contain colons: ("a:b","c") gives
         * "3:a:b:c", while ("a","b:c") gives "1:a:b:c".
         */
        val stateKey: String get() = "$EVENT:v2:${user.length}:$user:$subject"
    }

    data class State(val count: Long, val reported: Boolean)
    sealed class ConfigResult { data class Loaded(val count: Int) : ConfigResult(); object Failed : ConfigResult() }

    companion object {
        const val EVENT = "EXERCISES_3"
        const val CACHE_MILLIS = 5 * 60_000L
        const val DEFAULT_COUNT = 3
        private const val CONFIG_VALUE = "exercise_report_config_count"
        private const val CONFIG_CHECKED_AT = "exercise_report_config_checked_at"

        /**
         * Only a positive whole JSON number is accepted: 4 gives 4, while 2.5, 0, -1, the string
         * "4", a value past Int range or malformed JSON all give DEFAULT_COUNT.
         */
        fun parseConfig(json: String): ConfigResult.Loaded {
            val count = runCatching {
                val exerciseCount = JsonParser.parseString(json).asJsonObject.get("exerciseCount")
                exerciseCount
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                    ?.asString
                    ?.takeIf { it.matches(Regex("[0-9]+")) }
                    ?.toIntOrNull()
                    ?.takeIf { it > 0 }
            }.getOrNull()
            return ConfigResult.Loaded(count ?: DEFAULT_COUNT)
        }
    }

    /**
     * A null checkedAt means no config was ever stored, which forces a load on first use.
     */
    private var threshold = storage.read(CONFIG_VALUE)?.toIntOrNull()?.takeIf { it > 0 } ?: DEFAULT_COUNT
    private var checkedAt = storage.read(CONFIG_CHECKED_AT)?.toLongOrNull()
    private var loading = false
    // Id of the latest config request; answers to older requests are ignored.
    private var latestRequest = 0L
    private val waiting = linkedSetOf<Identity>()
    private val sending = linkedSetOf<Identity>()

    @Synchronized fun record(identity: Identity) {
        if (!identity.valid) return
        val state = loadState(identity)
        if (state.reported) return
        // The count stops at Long.MAX_VALUE instead of overflowing.
        saveState(identity, State(if (state.count == Long.MAX_VALUE) state.count else state.count + 1, false))
        resolveConfig(identity)
    }

    @Synchronized fun refresh(identity: Identity? = null) = resolveConfig(identity?.takeIf { it.valid })
    @Synchronized fun state(identity: Identity): State = loadState(identity)

    private fun loadState(identity: Identity): State {
        val current = storage.read(identity.stateKey)
        if (current != null) {
            val parts = current.split(':', limit = 2)
            // Values are stored as "count:reported"; a negative count reads as 0, and an
            // unparseable one also reads as 0.
            return State(parts[0].toLongOrNull()?.coerceAtLeast(0) ?: 0, parts.getOrNull(1) == "true")
        }
        // Migrate the old single-value entry stored under the event key.
        val legacy = storage.read(EVENT).orEmpty().takeIf { it.startsWith(identity.legacyPrefix) }
            ?.removePrefix(identity.legacyPrefix).orEmpty()
        // The legacy value is the text after "user_subject", so "u_s2" for Identity("u","s")
        // becomes State(2, false).
        val migrated = when (legacy) {
            "1", "2", "3" -> State(legacy.toLong(), false)
            "true" -> State(3, true)
            "false" -> State(3, false)
            else -> State(0, false)
        }
        saveState(identity, migrated)
        return migrated
    }

    private fun saveState(identity: Identity, state: State) {
        storage.write(identity.stateKey, "${state.count}:${state.reported}")
    }

    private fun resolveConfig(identity: Identity?) {
        val age = checkedAt?.let { now() - it }
        // A load starts when none has run, when the clock went backwards, or at 300000 ms of age;
        // callers arriving mid-load just wait.
        if (loading || age == null || age < 0 || age >= CACHE_MILLIS) {
            identity?.let { waiting.add(it) }
            if (!loading) {
                loading = true
                val request = ++latestRequest
                // A synchronous throw still ends the load, so loading cannot stay true; Failed
                // keeps the old threshold but restamps checkedAt.
                try { loadConfig { finishConfig(request, it) } } catch (e: Exception) { finishConfig(request, ConfigResult.Failed) }
            }
        } else {
            identity?.let(::deliver)
        }
    }

    @Synchronized private fun finishConfig(request: Long, result: ConfigResult) {
        // Late or repeated answers for superseded requests are dropped.
        if (!loading || request != latestRequest) return
        if (result is ConfigResult.Loaded) threshold = result.count.takeIf { it > 0 } ?: DEFAULT_COUNT
        checkedAt = now()
        storage.write(CONFIG_VALUE, threshold.toString())
        storage.write(CONFIG_CHECKED_AT, checkedAt.toString())
        loading = false
        val ready = waiting.toList(); waiting.clear()
        ready.forEach(::deliver)
    }

    private fun deliver(identity: Identity) {
        val state = loadState(identity)
        // sending blocks a second send for an identity whose earlier send is still pending.
        if (state.reported || state.count < threshold || !isCurrent(identity) || !sending.add(identity)) return
        try { send(identity) { finishDelivery(identity, it) } } catch (e: Exception) { finishDelivery(identity, false) }
    }

    @Synchronized private fun finishDelivery(identity: Identity, success: Boolean) {
        sending.remove(identity)
        // State is reloaded so that counts recorded during the send are kept; on failure, nothing
        // retries until the next record or refresh.
        if (success) saveState(identity, loadState(identity).copy(reported = true))
    }
}
