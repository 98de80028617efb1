/*
 * Stand-in for the WSL task platform's backend (v1/sdk/auth/meta, auth/exchange, auth/redeem,
 * app/bootstrap, the H5 entry page, APK files) and for a host's media-auth server. A loopback
 * HTTP server on an ephemeral port that reads requests as the SDK sends them: the
 * {"common","business"} envelope, AES-encrypted when EncryptingInterceptor marks it, the app key
 * from HeaderInterceptor; it answers {code,msg,data}, errors as codes.
 */
package standin.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.soltavio.wsl.sdk.core.EncryptingInterceptor
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps media, single-use auth codes, issued tokens and served files in concurrent maps that the
 * server's thread reads while callers fill them. Call start before putFile or h5EntryUrl, since
 * both build URLs from base, which stays empty until then. Every request goes through route; an
 * exception there becomes a 500 reply with code 50000, and the exchange is closed either way.
 * Strong login runs mediaAuthCode, then auth/redeem, which removes the code on first use and
 * compares the SHA-256 of the verifier with the stored challenge. Bootstrap accepts only a token
 * issued for the same app key.
 */
class TaskBackend {
    /** One media (host app) known to the platform, found by the app key the SDK sends. */
    data class Media(
        val appKey: String,
        val mediaId: Long = 1001,
        val mediaName: String = "Demo Media",
        val authMode: String = "weak",
        val integrateAndroid: Boolean = true,
        val displayName: String? = "Demo Tasks",
        val logoUrl: String? = null,
        val colors: Map<String, String> = mapOf("light" to "#FFD27A", "mid" to "#FF9F43", "deep" to "#E67E22"),
        /** Headers the media's auth-code endpoint requires from the host app. */
        val hostAuthHeaders: Map<String, String> = emptyMap(),
    )

    private class AuthCode(val appKey: String, val mediaUserId: String, val challenge: String)
    private class TokenOwner(val appKey: String, val mediaUserId: String)

    private val gson = Gson()
    private val medias = ConcurrentHashMap<String, Media>()
    private val authCodes = ConcurrentHashMap<String, AuthCode>()
    private val tokens = ConcurrentHashMap<String, TokenOwner>()
    private val files = ConcurrentHashMap<String, Pair<ByteArray, String>>()
    private var server: HttpServer? = null
    private var base = ""

    /** Requests seen, as "<path> <decrypted body>", for inspection. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun addMedia(media: Media): TaskBackend = apply { medias[media.appKey] = media }

    fun addMedia(appKey: String, authMode: String = "weak", hostAuthHeaders: Map<String, String> = emptyMap()): TaskBackend =
        addMedia(Media(appKey = appKey, authMode = authMode, hostAuthHeaders = hostAuthHeaders))

    /** Starts on loopback with an ephemeral port; returns the base URL ending in "/". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex -> runCatching { route(ex) }.onFailure { e ->
            runCatching { reply(ex, 500, envelope(50000, e.toString(), null)) } }; ex.close() }
        s.start()
        server = s
        base = "http://${s.address.address.hostAddress}:${s.address.port}/"
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Serves [bytes] at GET <base>files/<path> (Range supported); returns that absolute URL. */
    fun putFile(path: String, bytes: ByteArray, contentType: String = "application/vnd.android.package-archive"): String {
        val p = path.trimStart('/')
        files[p] = bytes to contentType
        return "${base}files/$p"
    }

    fun h5EntryUrl(): String = "${base}h5/index.html"

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        when {
            ex.requestMethod == "GET" && path.startsWith("files/") -> serveFile(ex, path.removePrefix("files/"))
            ex.requestMethod == "GET" && path.startsWith("h5/") -> reply(ex, 200, H5_PAGE, "text/html; charset=utf-8")
            ex.requestMethod == "POST" && path.startsWith("media/") -> mediaAuthCode(ex, path)
            ex.requestMethod == "POST" && path.startsWith("v1/sdk/") -> sdkCall(ex, path.removePrefix("v1/sdk/"))
            else -> reply(ex, 404, envelope(40400, "not found", null))
        }
    }

    /** Reads the envelope the SDK sent, decrypting it when EncryptingInterceptor marked it. */
    private fun readEnvelope(ex: HttpExchange): JsonObject {
        val raw = ex.requestBody.readBytes()
        val text = if (ex.requestHeaders.getFirst(EncryptingInterceptor.HEADER) != null) {
            String(EncryptingInterceptor.cipher(javax.crypto.Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(raw)), Charsets.UTF_8)
        } else String(raw, Charsets.UTF_8)
        requests += "${ex.requestURI.path} $text"
        return JsonParser.parseString(text.ifBlank { "{}" }).asJsonObject
    }

    private fun sdkCall(ex: HttpExchange, name: String) {
        val env = readEnvelope(ex)
        val business = env.getAsJsonObject("business") ?: JsonObject()
        val media = medias[ex.requestHeaders.getFirst("X-WSL-App-Key").orEmpty()]
        if (media == null) return reply(ex, 200, envelope(18001, "unknown app key", null))
        val data: Any = when (name) {
            "auth/meta" -> mapOf(
                "mediaId" to media.mediaId, "mediaName" to media.mediaName, "status" to 1,
                "authMode" to media.authMode, "h5EntryUrl" to h5EntryUrl(),
                "mediaAuthUrl" to "${base}media/${media.appKey}/auth-code", "brand" to brand(media),
                "integrate" to mapOf("android" to media.integrateAndroid, "ios" to false, "h5" to true, "api" to false),
            )
            "auth/exchange" -> {
                if (media.authMode.equals("strong", true)) return reply(ex, 200, envelope(18008, "media requires strong auth", null))
                val user = business.get("media_user_id")?.asString.orEmpty()
                if (user.isBlank()) return reply(ex, 200, envelope(18009, "media_user_id required", null))
                issueToken(media, user, "weak")
            }
            "auth/redeem" -> {
                val code = authCodes.remove(business.get("authCode")?.asString.orEmpty())
                    ?: return reply(ex, 200, envelope(18011, "auth code invalid or used", null))
                val verifier = business.get("codeVerifier")?.asString.orEmpty()
                if (code.appKey != media.appKey || s256(verifier) != code.challenge) {
                    return reply(ex, 200, envelope(18012, "code_verifier does not match code_challenge", null))
                }
                issueToken(media, code.mediaUserId, "strong")
            }
            "app/bootstrap" -> {
                val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
                val owner = tokens[token]
                if (owner == null || owner.appKey != media.appKey) return reply(ex, 200, envelope(18002, "token invalid", null))
                mapOf(
                    "mediaId" to media.mediaId, "mediaName" to media.mediaName, "h5Enabled" to true,
                    "h5EntryUrl" to h5EntryUrl(), "authMode" to media.authMode, "brand" to brand(media),
                    "integrate" to mapOf("android" to media.integrateAndroid, "h5" to true),
                )
            }
            else -> return reply(ex, 404, envelope(40400, "unknown api $name", null))
        }
        reply(ex, 200, envelope(0, "ok", data))
    }

    /** The media's own endpoint: checks the host's auth headers, binds a code to the PKCE challenge. */
    private fun mediaAuthCode(ex: HttpExchange, path: String) {
        val media = medias[path.removePrefix("media/").substringBefore('/')]
            ?: return reply(ex, 404, envelope(40400, "unknown media", null))
        val body = JsonParser.parseString(String(ex.requestBody.readBytes(), Charsets.UTF_8)).asJsonObject
        requests += "${ex.requestURI.path} $body"
        if (media.hostAuthHeaders.any { (k, v) -> ex.requestHeaders.getFirst(k) != v }) {
            return reply(ex, 200, envelope(18013, "host auth rejected", null))
        }
        val user = body.get("media_user_id")?.asString.orEmpty()
        val challenge = body.get("code_challenge")?.asString.orEmpty()
        if (user.isBlank() || challenge.isBlank() || body.get("code_challenge_method")?.asString != "S256") {
            return reply(ex, 200, envelope(18014, "media_user_id and S256 code_challenge required", null))
        }
        val code = UUID.randomUUID().toString().replace("-", "")
        authCodes[code] = AuthCode(media.appKey, user, challenge)
        reply(ex, 200, envelope(0, "ok", mapOf("authCode" to code, "authCodeExpiresIn" to 300)))
    }

    private fun issueToken(media: Media, user: String, mode: String): Map<String, Any> {
        val token = "tk_" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = TokenOwner(media.appKey, user)
        return mapOf(
            "userId" to (user.hashCode().toLong() and 0xFFFFFFL), "mediaUserId" to user, "authMode" to mode,
            "token" to token, "refreshToken" to "rt_" + UUID.randomUUID().toString().replace("-", ""),
            "expiresIn" to 7200, "refreshExpiresIn" to 2592000,
        )
    }

    private fun brand(media: Media) = mapOf("displayName" to media.displayName, "logoUrl" to media.logoUrl, "colors" to media.colors)

    private fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun serveFile(ex: HttpExchange, path: String) {
        val (bytes, type) = files[path] ?: return reply(ex, 404, envelope(40400, "no file", null))
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val m = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range").orEmpty())
        if (m == null) {
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
            return
        }
        val start = m.groupValues[1].toLong()
        val end = (m.groupValues[2].toLongOrNull() ?: (bytes.size - 1L)).coerceAtMost(bytes.size - 1L)
        if (start >= bytes.size) {
            ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            ex.sendResponseHeaders(416, -1)
            return
        }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
        ex.sendResponseHeaders(206, end - start + 1)
        ex.responseBody.use { it.write(bytes, start.toInt(), (end - start + 1).toInt()) }
    }

    private fun envelope(code: Int, msg: String, data: Any?): String =
        gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data, "timestamp" to System.currentTimeMillis()))

    private fun reply(ex: HttpExchange, status: Int, body: String, type: String = "application/json; charset=utf-8") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val H5_PAGE = "<!doctype html><html><head><meta charset=\"utf-8\"><title>WSL Tasks</title></head>" +
            "<body><div id=\"app\">task hall</div></body></html>"
    }
}
