/*
 * Coroutine bridges for OkHttp. await suspends on an enqueued Call until it finishes, and get
 * builds a plain GET request for a URL and awaits its Response.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

suspend fun Call.await() = suspendCancellableCoroutine<Response> { continuation ->
    val callback = ContinuationCallback(this, continuation)
    enqueue(callback)
    continuation.invokeOnCancellation(callback)
}

suspend fun OkHttpClient.get(url: String) = newCall(Request.Builder().url(url).build()).await()
