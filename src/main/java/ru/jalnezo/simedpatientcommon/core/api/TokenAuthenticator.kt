package ru.jalnezo.simedpatientcommon.core.api

import java.io.IOException
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils

/**
 * На ответ 401 получает новый токен по сохранённым телефону и паролю (grant_type=password),
 * сохраняет его и повторяет запрос. Сдаётся (null), если запрос шёл без токена, уже повторялся
 * или токен получить не удалось.
 */
class TokenAuthenticator(private val authManager: AccountUtils) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.priorResponse != null) return null
        if (response.request.header(AuthInterceptor.HEADER) == null) return null

        val (login, password) = authManager.getCredentials()
        if (login == null || password == null) return null

        val tokenResponse = try {
            tokenService(response).getToken(username = login, password = password).execute()
        } catch (e: IOException) {
            return null
        }
        val token = tokenResponse.body()
        if (!tokenResponse.isSuccessful || token == null || !token.error.isNullOrEmpty()) return null

        authManager.setToken(token.access_token)
        return response.request.newBuilder()
            .header(AuthInterceptor.HEADER, "Bearer ${token.access_token}")
            .build()
    }

    /**
     * Сервис для запроса токена на том же сервере, без этого authenticator'а.
     */
    private fun tokenService(response: Response): ApiService {
        return Retrofit.Builder()
            .baseUrl(response.request.url.resolve("/")!!)
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor(authManager)).build())
            .build()
            .create(ApiService::class.java)
    }
}
