/*
 * Shares one in-flight read per key: later callers get the same replayed stream until it ends or
 * loses all subscribers, then the key is freed.
 */
package me.obnonia.rk.practice

import io.reactivex.Observable
import me.obnonia.rk.api.HttpResponse

object PracticeReadFlights {
    private val flights = mutableMapOf<String, Observable<HttpResponse<*>>>()

    @Synchronized
    fun share(key: String, source: () -> Observable<HttpResponse<*>>): Observable<HttpResponse<*>> {
        flights[key]?.let { return it }
        lateinit var shared: Observable<HttpResponse<*>>
        shared = Observable.defer { source() }
            .doFinally {
                // The identity check stops an older flight's cleanup from removing a newer flight
                // under the same key.
                synchronized(this) { if (flights[key] === shared) flights.remove(key) }
            }
            .replay(1)
            .refCount()
        flights[key] = shared
        return shared
    }
}
