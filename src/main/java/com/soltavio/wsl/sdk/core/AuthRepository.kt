/*
 * Runs the whole open sequence inside runCatching, so any ErrorCodeException or network exception
 * thrown along the way becomes a failed Result instead of escaping to the caller. The auth/meta
 * response decides which token path runs. Strong mode goes through the media's own endpoint and
 * then redeem; any other mode calls exchange directly. Both paths yield TokenData. That token data
 * is merged with config, request fields, device identifiers and meta branding into one session.
 * StringCache carries the media user id only for the duration of the sequence.
 */
package com.soltavio.wsl.sdk.core

import android.app.Application
import com.soltavio.wsl.sdk.WSLOpenRequest

/**
 * 完成 SDK 启动前网络序列：`auth/meta` → `auth/exchange`，或（strong 模式）媒体授权码 + `auth/redeem`，
 * 并合并媒体返回的品牌信息拼装 [WSLSession]。
 */
internal object AuthRepository {

    /**
     * SdkContext.requireConfig must succeed before any request is sent, so the SDK has to be
     * configured before this is called.
     */
    suspend fun prepareOpen(application: Application, request: WSLOpenRequest): Result<WSLSession> {
        return runCatching {
            val cfg = SdkContext.requireConfig()
            val mediaUserId = request.mediaUserId.orEmpty()
            // The finally block below resets this to null on both success and failure, so the
            // value never outlives one prepareOpen call.
            StringCache.mediaUserId = mediaUserId
            try {
                val commonParams = DeviceInfo.getCommonParams(application, mediaUserId)
                val meta = fetchAuthMeta(commonParams)
                // A null integrate block skips the check; only an explicit non-Android flag
                // rejects the open.
                meta.integrate?.let {
                    if (!it.android) {
                        throw ErrorCodeException(18006, "android integrate not enabled for this media")
                    }
                }
                // The mode is compared case-insensitively, so "Strong" also takes the redeem path.
                // Any other value, including an empty one, falls through to exchange.
                val tokenData = if (meta.authMode.lowercase() == "strong") {
                    redeemMediaAuth(request, commonParams, meta.mediaAuthUrl)
                } else {
                    exchangeAuth(request)
                }
                // A blank token is rejected the same way as a missing one, so a session is never
                // built without a JWT.
                val token = tokenData.token?.takeIf { it.isNotBlank() }
                    ?: throw ErrorCodeException(0, "exchange did not return JWT")
                val h5Url = meta.h5EntryUrl?.takeIf { it.isNotBlank() }
                    ?: throw ErrorCodeException(0, "h5EntryUrl missing from auth/meta")
                val refresh = tokenData.refreshToken.orEmpty()
                val backend = (SdkSettings.apiBase(application) ?: "https://api.backend.example/").trimEnd('/')
                val deviceUuid = commonParams["device_uuid"].toString()
                val appVersion = commonParams["app_version"]?.toString().orEmpty()
                // The version reported in the common params wins; if it is blank, for example "",
                // the configured hostAppVersion is used instead.
                val hostVersion = if (appVersion.isBlank()) cfg.hostAppVersion else appVersion
                val oaid = SdkContext.resolveOaid()
                val imei = SdkContext.resolveImei()
                // Precedence is OAID, then IMEI, then the host's identification provider if it
                // returns a non-blank value. If all three are absent the field is null.
                val deviceOwned = SdkContext.resolveOaid() ?: SdkContext.resolveImei()
                    ?: SdkContext.config?.deviceIdentificationProvider?.invoke()?.takeIf { it.isNotBlank() }
                // Chrome set on the request overrides the configured chrome. Brand colours from
                // meta then overwrite four fields, with the first colour reused for both the gradient
                // start and the status bar.
                var chrome = request.chrome ?: cfg.resolvedChrome()
                meta.brand?.colors?.resolveColorTriple()?.let { t ->
                    chrome = chrome.copy(
                        gradientStart = t.first,
                        gradientMid = t.second,
                        gradientEnd = t.third,
                        statusBarColor = t.first,
                    )
                }
                // A configured mediaId always wins; the meta value is only used when positive, so
                // 0 from meta yields null.
                val mediaId = cfg.mediaId ?: meta.mediaId.takeIf { it > 0L }?.toString()
                WSLSession(
                    accessToken = token,
                    refreshToken = refresh,
                    h5EntryUrl = h5Url,
                    apiBase = backend,
                    deviceUuid = deviceUuid,
                    hostAppVersion = hostVersion,
                    itemId = request.itemId,
                    taskId = request.taskId,
                    scene = request.scene,
                    extra = SdkContext.extras,
                    oaid = oaid,
                    imei = imei,
                    deviceIdentification = deviceOwned,
                    skipWaitNative = false,
                    chrome = chrome,
                    mediaId = mediaId,
                    showWallet = cfg.showWallet,
                    displayName = meta.brand?.displayName?.trim()?.takeIf { it.isNotEmpty() }
                        ?: meta.mediaName?.trim()?.takeIf { it.isNotEmpty() },
                    logoUrl = meta.brand?.logoUrl?.trim()?.takeIf { it.isNotEmpty() },
                )
            } finally {
                StringCache.mediaUserId = null
            }
        }
    }

    /**
     * A failed code with a blank message still throws, with a generated message that includes the
     * code. A successful response without data throws code 0.
     */
    private suspend fun fetchAuthMeta(commonParams: Map<String, Any?>): AuthMetaData {
        WslLog.logDebug("WSL-HTTP", "→ POST /v1/sdk/auth/meta")
        val response = ApiRequester.request("auth/meta") {
            ApiClient.apiService.authMeta(RequestWrapper(null, commonParams))
        }
        if (!response.isSuccess) WslLog.w("WSL-HTTP", "← auth/meta code=${response.code} msg=${response.msg}")
        if (!response.isSuccess) {
            throw ErrorCodeException(response.code, response.msg.ifBlank { "auth/meta failed: ${response.code}" })
        }
        val data = response.data ?: throw ErrorCodeException(0, "auth/meta empty")
        WslLog.logDebug(
            "WSL-HTTP",
            "← auth/meta code=${response.code} authMode=${data.authMode} hasH5=${!data.h5EntryUrl.isNullOrBlank()} " +
                "displayName=${data.brand?.displayName} brand=${data.brand?.colors?.mid}",
        )
        return data
    }

    /**
     * This path sends only the media user id and profile, with no PKCE and no media round trip.
     */
    private suspend fun exchangeAuth(request: WSLOpenRequest): TokenData {
        WslLog.logDebug(
            "WSL-HTTP",
            "→ POST /v1/sdk/auth/exchange mediaUserId=${request.mediaUserId}"
        )
        val response = ApiRequester.request("auth/exchange") {
            AuthExchangeLambda(request)()
        }
        if (!response.isSuccess) WslLog.w("WSL-HTTP", "← exchange code=${response.code} msg=${response.msg}")
        if (!response.isSuccess) {
            throw ErrorCodeException(response.code, response.msg.ifBlank { "exchange failed: ${response.code}" })
        }
        val data = response.data ?: throw ErrorCodeException(0, "exchange empty")
        WslLog.logDebug("WSL-HTTP", "← exchange code=${response.code} hasToken=${!data.token.isNullOrBlank()}")
        return data
    }

    /**
     * The URL and user id are validated before the PKCE pair is generated. The challenge goes only
     * to the media endpoint, and the verifier goes only to redeem, so redeem can confirm that both
     * calls came from this same sequence.
     */
    private suspend fun redeemMediaAuth(
        request: WSLOpenRequest,
        commonParams: Map<String, Any?>,
        mediaAuthUrl: String?,
    ): TokenData {
        val authUrl = mediaAuthUrl?.takeIf { it.isNotBlank() }
            ?: throw ErrorCodeException(0, "mediaAuthUrl missing, media must configure auth code endpoint")
        val mediaUserId = request.mediaUserId.orEmpty()
        if (mediaUserId.isBlank()) {
            throw ErrorCodeException(18009, "media_user_id required for strong auth")
        }
        WslLog.logDebug("WSL-HTTP", "→ strong auth mediaUserId=$mediaUserId")
        val pkce = PkceUtils.generatePkce()
        val cfg = SdkContext.requireConfig()
        val payload = MediaAuthCodeRequest(
            codeChallenge = pkce.challenge,
            mediaUserId = mediaUserId,
            nickname = request.nickname,
            avatar = request.avatar,
            common = commonParams,
        )
        // Lets the host attach its own authentication headers to the media call; with no provider,
        // the request carries none.
        val headers = cfg.hostAuthHeadersProvider?.invoke() ?: emptyMap()
        val raw = try {
            ApiClient.postJson(authUrl, ApiClient.toJson(payload), headers)
        } catch (e: Exception) {
            WslLog.logDebug("WSL-HTTP", "mediaAuth failed: ${e.message}")
            throw e
        }
        // The same raw body is parsed twice. First it is read as MediaAuthCodeResult; if no
        // authCode is found there, it is read again as TokenData. The media's error code is thrown
        // only when both parses lack a code, and a success response without a code throws code 0.
        val mediaResp = ApiClient.parseBaseBean<MediaAuthCodeResult>(raw, MediaAuthCodeResult::class.java)
        val authCode = mediaResp.data?.authCode?.takeIf { it.isNotBlank() } ?: run {
            val direct = ApiClient.parseBaseBean<TokenData>(raw, TokenData::class.java).data?.authCode
            if (!direct.isNullOrBlank()) direct else {
                if (!mediaResp.isSuccess) {
                    throw ErrorCodeException(
                        mediaResp.code,
                        mediaResp.msg.ifBlank { "media auth failed: ${mediaResp.code}" },
                    )
                }
                throw ErrorCodeException(0, "media auth did not return authCode")
            }
        }
        WslLog.logDebug("WSL-HTTP", "→ POST /v1/sdk/auth/redeem")
        val redeem = ApiRequester.request("auth/redeem") {
            // The verifier must come from the same pair whose challenge was sent to the media
            // endpoint above.
            authRedeem(authCode, pkce)
        }
        if (!redeem.isSuccess) WslLog.w("WSL-HTTP", "← redeem code=${redeem.code} msg=${redeem.msg}")
        if (!redeem.isSuccess) {
            throw ErrorCodeException(redeem.code, redeem.msg.ifBlank { "redeem failed: ${redeem.code}" })
        }
        val data = redeem.data ?: throw ErrorCodeException(0, "redeem empty")
        WslLog.logDebug("WSL-HTTP", "← redeem code=${redeem.code} hasToken=${!data.token.isNullOrBlank()}")
        return data
    }
}
