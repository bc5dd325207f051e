/*
 * Builds the Retrofit ApiService once and caches it in this object. Every request passes through
 * an auth interceptor, and the token authenticator answers authentication challenges.
 */
package ru.jalnezo.simedpatientcommon.core.api

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager

object ApiClient {
    private var client : ApiService?=null
    fun getService(context : Context) : ApiService {
        // The server URL and auth objects come from the first context passed in. Later calls
        // return the cached service and ignore their context.
        if (client==null) {
            client = Retrofit.Builder()
                .baseUrl(DataPathDefault.getServerUrl(context))
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient(context))
                .build()
                .create(ApiService::class.java)
        }
        return client!!
    }

    private fun createClient(context: Context) : OkHttpClient {
        val instance = ApplicationDataManager.getInstance(context)
        // OkHttp calls the authenticator when a response is 401. Reads and connects each time out
        // after 30 seconds.
        return OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(instance.authManager))
            .authenticator(instance.tokenAuthenticator)
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
