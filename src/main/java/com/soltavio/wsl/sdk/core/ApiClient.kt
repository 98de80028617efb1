/*
 * Holds the SDK's shared networking state. init builds an OkHttp client with header and encrypting
 * interceptors, wraps it in Retrofit with an envelope converter, and publishes the SdkApi service
 * that apiService returns, so init must run before any apiService call. postJson sends JSON to an
 * absolute URL outside Retrofit and logs bodies only after redactSecrets masks them. parseBaseBean
 * turns a raw response envelope into a BaseBean.
 */
package com.soltavio.wsl.sdk.core

import android.app.Application
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.soltavio.wsl.sdk.WSLConfig
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit

internal object ApiClient {
    /**
     * The fields are volatile so that a thread reading apiService sees the service that init
     * published on another thread.
     */
    @Volatile
    private var config: WSLConfig? = null

    @Volatile
    private var apiServiceRef: SdkApi? = null

    @Volatile
    private var retrofit: Retrofit? = null

    private val gson = Gson()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * error() throws IllegalStateException until init has assigned apiServiceRef.
     */
    val apiService: SdkApi get() = apiServiceRef ?: error("SDK not initialized; call WSLTaskSDK.init() first")

    /**
     * Each call builds a new client and Retrofit and replaces the published service, so later
     * apiService reads use the newest base URL.
     */
    fun init(context: Application, cfg: WSLConfig) {
        config = cfg
        val base = SdkSettings.apiBase(context) ?: ("".trimEnd(*charArrayOf()).trimEnd(*charArrayOf()) + "/")
        // OkHttp runs application interceptors in the order added: headers are set first, then the
        // request passes to the encrypting interceptor.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(EncryptingInterceptor())
            .build()
        retrofit = Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(
                EnvelopeConverterFactory(
                    context.applicationContext,
                    Gson()
                )
            )
            .build()
        // The service is assigned last, after Retrofit is fully built.
        apiServiceRef = retrofit!!.create(SdkApi::class.java)
        WslLog.logDebug("", "rebuild baseUrl=$base")
    }

    fun toJson(value: MediaAuthCodeRequest): String = gson.toJson(value)

    /**
     * This is a blocking execute() call, so it must not run on Android's main thread. It returns
     * the raw body for 2xx responses and otherwise throws IllegalStateException with the status
     * code and the first 300 characters of the body.
     */
    fun postJson(
        url: String,
        json: String,
        extraHeaders: Map<String, String>,
    ): String {
        WslLog.logDebug("", "postAbsolute url=$url body=${redactSecrets(json)}")
        val reqBuilder = Request.Builder()
            .url(url)
            .post(json.toRequestBody(jsonType))
            .header("Content-Type", "application/json")
        // header() replaces existing values, so an extra Content-Type entry overrides the one set
        // above.
        extraHeaders.forEach { (k, v) -> reqBuilder.header(k, v) }
        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
        val resp = http.newCall(reqBuilder.build()).execute()
        // use closes the response even when error() throws below.
        resp.use { r ->
            val bodyStr = r.body?.string().orEmpty()
            WslLog.logDebug("", "postAbsolute http=${r.code} body=${redactSecrets(bodyStr.take(2000))}")
            if (!r.isSuccessful) {
                error("http ${r.code}: ${bodyStr.take(300)}")
            }
            return bodyStr
        }
    }

    /**
     * For example, {"Token":"abc","id":5} becomes {"Token":"***","id":5}. Key names match
     * case-insensitively, and only quoted string values are masked, so numeric or null values stay
     * as they are.
     */
    fun redactSecrets(raw: String): String {
        var s = raw
        val keys =
            listOf(
                "token",
                "refreshToken",
                "refresh_token",
                "authCode",
                "auth_code",
                "codeVerifier",
                "code_verifier",
                "codeChallenge",
                "code_challenge",
                "access_token",
                "Authorization",
            )
        keys.forEach { k ->
            s =
                s.replace(
                    Regex("(\"$k\"\\s*:\\s*)\"[^\"]*\"", RegexOption.IGNORE_CASE),
                    "$1\"***\"",
                )
        }
        // Bearer tokens are masked anywhere in the text, and so is the value after an
        // "authorization:" header label.
        s = s.replace(Regex("(?i)Bearer\\s+[A-Za-z0-9._\\-+=/]+"), "Bearer ***")
        s = s.replace(Regex("(?i)(authorization:\\s*)\\S+"), "$1***")
        return s
    }

    /**
     * A missing code, status or timestamp defaults to 0, and msg falls back to message and then to
     * an empty string. Because BaseBean treats code 0 as success, a body with no code counts as
     * successful. asJsonObject throws when the root is not a JSON object.
     */
    fun <T> parseBaseBean(raw: String, type: Type?): BaseBean<T> {
        val root: JsonObject = JsonParser.parseString(raw).asJsonObject
        val code = root.get("code")?.asInt ?: 0
        val msg = root.get("msg")?.asString ?: root.get("message")?.asString ?: ""
        val status = root.get("status")?.asInt ?: 0
        val ts = root.get("timestamp")?.asLong ?: 0L
        val dataEl = root.get("data")
        val dataVal =
            when {
                dataEl == null || dataEl.isJsonNull -> null
                // An empty object or array is reported as null data, the same as an absent value.
                dataEl.isJsonObject && dataEl.asJsonObject.size() == 0 -> null
                dataEl.isJsonArray && dataEl.asJsonArray.size() == 0 -> null
                else ->
                    if (type != null && type != Any::class.java && type != Object::class.java) {
                        gson.fromJson<T>(dataEl, type)
                    } else {
                        null
                    }
            }
        return BaseBean(code, msg, dataVal, status, ts)
    }
}
