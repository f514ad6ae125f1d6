/*
 * Gives the TLS parts that request.get plugs into its OkHttp client. The trust manager's checks
 * have empty bodies, so they throw for no chain. The socket factory comes from a new TLS
 * SSLContext built on that manager. The hostname verifier returns true for every host.
 */
package com.quamevan.player.common.plugins.utils

import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS settings that accept the sites' certificates as they are, for the clients that fetch them.
 */
object SSLSocketClient {
    private val trustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    /**
     * OkHttp's sslSocketFactory takes this same manager alongside the factory from
     * getSSLSocketFactory.
     */
    fun getTrustManager(): X509TrustManager = trustManager

    fun getSSLSocketFactory(): SSLSocketFactory {
        // Each call builds a new context, so every client gets its own factory.
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trustManager), SecureRandom())
        return context.socketFactory
    }

    fun getHostnameVerifier(): HostnameVerifier = HostnameVerifier { _, _ -> true }
}
