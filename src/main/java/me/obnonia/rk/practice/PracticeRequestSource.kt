/*
 * Returns the same prebuilt Observable on every call, for use as a request source function.
 */
package me.obnonia.rk.practice

import io.reactivex.Observable
import me.obnonia.rk.api.HttpResponse

class PracticeRequestSource(private val call: Observable<HttpResponse<*>>) : () -> Observable<HttpResponse<*>> {
    override fun invoke() = call
}
