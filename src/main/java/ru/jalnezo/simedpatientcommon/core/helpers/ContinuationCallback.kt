/*
 * Bridges an OkHttp Call to a suspended coroutine. onResponse resumes it with the Response, and
 * onFailure resumes it with the IOException. The object itself serves as the cancellation handler
 * and cancels the call.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Передаёт результат OkHttp-вызова в корутину; отмена корутины отменяет вызов.
 */
class ContinuationCallback(
    private val call: Call,
    private val continuation: CancellableContinuation<Response>
) : Callback, (Throwable?) -> Unit {

    override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
    }

    override fun onFailure(call: Call, e: IOException) {
        // After a cancel, the coroutine is already cancelled, so the failure is not passed on.
        if (!call.isCanceled()) {
            continuation.resumeWithException(e)
        }
    }

    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
