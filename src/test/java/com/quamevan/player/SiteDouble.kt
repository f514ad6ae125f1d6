package com.quamevan.player

import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.rules.ExternalResource
import java.io.File
import java.security.KeyStore

/**
 * The video sites' stand-in: two MockWebServers made the JVM's https (tunnelled TLS) and http
 * proxies, so the extractors' own addresses reach them. Each request gets the response of the
 * first route whose key its full URL contains, else 404. Hosts under .invalid bypass the proxies.
 */
class SiteDouble : ExternalResource() {
    /**
     * Insertion order decides which of several matching keys answers. Re-adding an existing key
     * replaces its response but keeps its place.
     */
    private val routes = LinkedHashMap<String, MockResponse>()
    /**
     * Holds requests from both servers in arrival order. Only routed requests are recorded, not
     * CONNECTs.
     */
    private val requests = mutableListOf<Pair<String, RecordedRequest>>()
    private val https = MockWebServer()
    private val http = MockWebServer()
    private val properties = listOf(
        "https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort", "http.nonProxyHosts",
        "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"
    )

    fun on(key: String, body: String, vararg headers: String) {
        routes[key] = MockResponse().setBody(body).apply { headers.forEach { addHeader(it) } }
    }

    fun on(key: String, response: MockResponse) {
        routes[key] = response
    }

    fun clear() = routes.clear()

    /** The last request whose URL contains key, with that URL. */
    fun request(key: String): Pair<String, RecordedRequest> = requests.last { key in it.first }

    fun asked(key: String) = requests.any { key in it.first }

    private fun dispatcher(tunnel: Boolean) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // The CONNECT that opens the tunnel gets an empty 200 and is not recorded.
            if (request.method == "CONNECT") return MockResponse()
            // A plain http proxy gets the absolute URL in the request line
            val target = request.requestLine.split(" ")[1]
            // Inside the tunnel the request line holds only the path, so the URL is rebuilt from
            // Host and always as https.
            val url = if (target.startsWith("http")) target else "https://${request.getHeader("Host")}$target"
            requests.add(url to request)
            // Keys match as substrings of the whole URL, query included, so a short key can answer
            // several addresses.
            return routes.entries.firstOrNull { it.key in url }?.value ?: MockResponse().setResponseCode(404)
        }

        // After answering the CONNECT, the tunnel socket switches to TLS.
        override fun peek(): MockResponse =
            if (tunnel) MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) else super.peek()
    }

    override fun before() {
        // Only these two hosts pass hostname checks through the tunnel.
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("pcweb.api.mgtv.com")
            .addSubjectAlternativeName("site.example")
            .build()
        val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        // With tunnelProxy set to true, the server starts in plain text and upgrades only after a
        // CONNECT.
        https.useHttps(handshake.sslSocketFactory(), true)
        https.setProtocols(listOf(Protocol.HTTP_1_1))
        https.dispatcher = dispatcher(true)
        http.dispatcher = dispatcher(false)
        https.start()
        http.start()
        // Clients without the plug-in's own TLS settings trust the JVM's trust store
        val store = File.createTempFile("sites", ".jks").apply { deleteOnExit() }
        KeyStore.getInstance("JKS").apply {
            load(null, null)
            setCertificateEntry("sites", certificate.certificate())
            store.outputStream().use { store(it, "secret".toCharArray()) }
        }
        // The zip pairs values with names by position, so the two lists must stay in the same
        // order. Hosts under .invalid go direct.
        properties.zip(listOf(https.hostName, "${https.port}", http.hostName, "${http.port}", "*.invalid", store.path, "secret"))
            .forEach { (name, value) -> System.setProperty(name, value) }
    }

    override fun after() {
        // Earlier values of these properties are cleared, not restored.
        properties.forEach { System.clearProperty(it) }
        https.shutdown()
        http.shutdown()
    }
}
