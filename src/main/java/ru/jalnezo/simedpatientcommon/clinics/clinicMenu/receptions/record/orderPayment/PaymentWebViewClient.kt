/*
 * Controls the WebView that shows the payment page. On an SSL error of the untrusted kind, it
 * checks the server certificate against the supplied TrustManagerFactory and lets the page load
 * only if that check passes. Every navigation is loaded in the same view. A URL containing the
 * success marker triggers the closing listener, which is then dropped.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment

import android.net.http.SslCertificate
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.reflect.Field
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class PaymentWebViewClient(private val tmf: TrustManagerFactory) : WebViewClient() {

    interface IWebViewClosingHandler {
        fun close()
    }

    private var mClosingListener: IWebViewClosingHandler? = null

    fun setClosingListener(listener: IWebViewClosingHandler?) {
        mClosingListener = listener
    }

    /**
     * При ошибке SSL проверяет сертификат через переданный TrustManagerFactory
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Log.d(TAG, "onReceivedSslError");
        /** Попытка обработать ошибку  */
        var passVerify:Boolean = false
        // Only the untrusted-certificate error is checked; any other primary error leaves
        // passVerify false and ends in cancel.
        if(error.getPrimaryError()== SslError.SSL_UNTRUSTED)
        {
            val cert: SslCertificate = error.getCertificate()
            val subjectDN = cert.issuedTo.dName
            Log.d("WEB_VIEW_EXAMPLE", "subjectDN: " + subjectDN)

            /** Получение X509-сертификата для проверки */
            try {
                // 获取私有变量需要使用getDeclaredField
                val field: Field = cert.javaClass.getDeclaredField("mX509Certificate")
                field.setAccessible(true)
                // 获取X509Certificate实例
                val x509Cert: X509Certificate = field.get(cert) as X509Certificate
                // The chain holds just this one certificate, so the trust managers see no
                // intermediate certificates from the server.
                val certs: Array<X509Certificate> = arrayOf(x509Cert)


                val trustManagers = tmf.getTrustManagers()
                // The first X509TrustManager that accepts the chain sets passVerify and stops the
                // loop; a rejection is logged and the next manager is tried.
                for (tm in trustManagers!!) {
                    if (tm is X509TrustManager) {
                        try {
                            tm.checkServerTrusted(certs, "generic")
                            passVerify=true
                            break
                        } catch (e: Exception) {
                            Log.e(TAG, "verify trustManager failed", e)

                        }
                    }
                }
                Log.d(TAG, "passVerify: $passVerify")
            } catch (e: Exception) {
                Log.e(TAG, "verify cert fail", e)
            }
        }


        // Exactly one of proceed or cancel is called for each error.
        if (passVerify) {
            handler.proceed()
        } else {
            handler.cancel()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        // Matching ignores case because the URL is lowercased before the substring check.
        if (url.lowercase(Locale.getDefault()).contains("sberredirect/success")) {
            if (mClosingListener != null) mClosingListener!!.close()
            // Clearing the listener means a later success URL will not call close a second time.
            mClosingListener = null
        }
        // Returning true marks the navigation as handled by the app, which did so by calling
        // loadUrl above.
        return true
    }

    companion object {
        private const val TAG = "MyWebViewClient"
    }
}
