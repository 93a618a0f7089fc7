/*
 * Adapts an ApiCallback to the practice screen's success and failure lambdas. It drops any result
 * once the activity is invalid or its generation differs from the captured one, and a null capture
 * skips that check. An exception thrown by the success handler is sent to failure.
 */
package me.obnonia.rk.practice

import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.bean.oldbeans.ErrorBean

class PracticeRequestCallback(private val activity: SequentialPracticeV2Activity, private val captured: Int?, private val success: (String) -> Unit, private val failure: () -> Unit, private val bodyRequest: Boolean) : ApiCallback<HttpResponse<*>>(activity) {
    override fun onSuccess(resultResponse: String) { if(activity.valid()&&(captured==null||captured==activity.generation)) try{success(resultResponse)}catch(e:Exception){failure()} }

    override fun onError(e: Throwable) { if(activity.valid()&&(captured==null||captured==activity.generation)) failure() }

    /**
     * For body requests, base business-error handling runs only for code 100001, and failure runs
     * afterwards in every case.
     */
    override fun onBusinessError(code: String, metadata: ErrorBean?, errorMsg: String?) { if(activity.valid()&&(captured==null||captured==activity.generation)) { if(!bodyRequest||code=="100001")super.onBusinessError(code,metadata,errorMsg);failure() } }
}
