package ru.jalnezo.simedpatientcommon.core.api

import okhttp3.Interceptor
import okhttp3.Response
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils

/**
 * Добавляет к запросу "Authorization: Bearer <токен>" из учётной записи.
 * Запросы с заголовком "Authorization: none" (см. ApiService) уходят без токена и без этого
 * заголовка.
 */
class AuthInterceptor(private val authManager: AccountUtils) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header(HEADER) == NO_AUTHORIZATION) {
            return chain.proceed(request.newBuilder().removeHeader(HEADER).build())
        }
        val token = authManager.token
        if (token.isNullOrEmpty()) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header(HEADER, "Bearer $token").build())
    }

    companion object {
        const val HEADER = "Authorization"
        const val NO_AUTHORIZATION = "none"
    }
}
