/*
 * Robolectric unit tests of the rules that config building and requests depend on. They cover
 * trimming and blank handling in WSLConfig.Builder, the order in which SdkContext resolves OAID
 * and IMEI, DeviceInfo normalisation and its JSON payload, the envelope
 * EnvelopeRequestBodyConverter builds, reply parsing in ApiClient.parseBaseBean, and brand color
 * filling. SdkContext.config and the static WSLTaskSDK values are shared and not reset here, so
 * each test sets whatever it reads.
 */
package com.soltavio.wsl.sdk.core

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.soltavio.wsl.sdk.WSLChromeTheme
import com.soltavio.wsl.sdk.WSLConfig
import com.soltavio.wsl.sdk.WSLTaskSDK
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the sign-in and request jobs rest on: config, identifiers, envelope, replies, brand. */
@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun builderNormalisesValuesAndThemeColorOverridesChrome() {
        // An app key that is blank after trimming is rejected when the config is built.
        assertThrows(IllegalArgumentException::class.java) { WSLConfig.Builder().appKey("  ").build() }
        // A blank mediaId becomes null, and a version code of 0 is treated as absent.
        val cfg = WSLConfig.Builder().appKey(" k ").mediaId("  ").themeColor(" #FF0000 ").mediaUserId(" u1 ")
            .hostAppVersionCode(0).build()
        assertEquals("k", cfg.appKey)
        assertNull(cfg.mediaId)
        assertNull(cfg.hostAppVersionCode)
        assertEquals("u1", cfg.mediaUserId)
        val chrome = cfg.resolvedChrome()
        // A themeColor given without an explicit chrome fills all four chrome colors after
        // trimming.
        assertEquals(listOf("#FF0000", "#FF0000", "#FF0000", "#FF0000"),
            listOf(chrome.gradientStart, chrome.gradientMid, chrome.gradientEnd, chrome.statusBarColor))
        // A statusBarColor set explicitly in the chrome wins over themeColor.
        val kept = cfg.copy(chrome = WSLChromeTheme(statusBarColor = "#000000")).resolvedChrome()
        assertEquals("#000000", kept.statusBarColor)
    }

    @Test
    fun identifiersPreferCachedValuesThenConfigThenProvider() {
        // Blank cached and config OAIDs both count as missing, so OAID resolves to null; the blank
        // cached IMEI falls through to the config's imeiProvider.
        WSLTaskSDK.setOaid(null).setImei(" ")
        SdkContext.config = WSLConfig(appKey = "k", oaid = " ", imeiProvider = { "imei-p" })
        assertNull(SdkContext.resolveOaid())
        assertEquals("imei-p", SdkContext.resolveImei())
        // The device identifier is stored as the cached OAID, which takes precedence over config.
        WSLTaskSDK.setDeviceIdentifier("oaid-1")
        assertEquals("oaid-1", SdkContext.resolveOaid())
        // Entries with blank keys are dropped from extras.
        WSLTaskSDK.setExtra(mapOf(" " to "x", "k" to "v"))
        assertEquals(mapOf("k" to "v"), SdkContext.extras)
    }

    @Test
    fun devicePayloadDropsPlaceholdersAndCopiesTheVersion() {
        // Dashes become colons and letters are upper-cased. The 02:00:00:00:00:00 address, which
        // Android reports when the real MAC is hidden, is dropped. SSID quotes are stripped and
        // "<unknown ssid>" becomes null.
        assertEquals("AA:BB:CC:DD:EE:0F", DeviceInfo.normalizeMac("aa-bb-cc-dd-ee-0f"))
        assertNull(DeviceInfo.normalizeMac("02:00:00:00:00:00"))
        assertEquals("Shop", DeviceInfo.normalizeSsid("\"Shop\""))
        assertNull(DeviceInfo.normalizeSsid("<unknown ssid>"))
        // firstKnownValue skips "unknown", even padded, and blank strings, and returns the first
        // real value.
        assertEquals("Acme", DeviceInfo.firstKnownValue(" unknown ", "", "Acme"))
        // The deviceUuidProvider is given the user id, so "u1" yields "uuid-u1"; the host version
        // fields are copied into the payload.
        SdkContext.config = WSLConfig(appKey = "k", hostAppVersion = "3.1", hostAppVersionCode = 31, deviceUuidProvider = { "uuid-$it" })
        val payload = DeviceInfo.toJsonPayload(app, "u1", "9.9")
        assertEquals("uuid-u1", payload.getString("device_uuid"))
        assertEquals("3.1", payload.getString("media_version_str"))
        assertEquals(31L, payload.getLong("media_version_num"))
        assertEquals("android", payload.getString("platform"))
    }

    @Test
    fun requestBodiesGoOutAsOneEnvelopeWithCommonParams() {
        SdkContext.config = WSLConfig(appKey = "k")
        val converter = EnvelopeRequestBodyConverter(app, Gson(), Gson().getAdapter(Any::class.java))
        // Writes the converted body into an okio Buffer and parses the JSON exactly as it would be
        // sent.
        fun sent(value: Any) = JsonParser.parseString(Buffer().also { converter.convert(value).writeTo(it) }.readUtf8()).asJsonObject
        // The wrapper's second map ends up in common, and the nested business map passes through.
        val nested = sent(RequestWrapper(mapOf("common" to mapOf("a" to 1), "business" to mapOf("b" to 2)), mapOf("c" to "given")))
        assertEquals("given", nested.getAsJsonObject("common").get("c").asString)
        assertEquals(2, nested.getAsJsonObject("business").get("b").asInt)
        // A bare business object is wrapped under business, and common params are filled in, with
        // os_type 1 for Android.
        val plain = sent(RedeemBusiness("code", "verifier"))
        assertEquals("code", plain.getAsJsonObject("business").get("authCode").asString)
        assertEquals(1, plain.getAsJsonObject("common").get("os_type").asInt)
    }

    @Test
    fun repliesAreSuccessOnlyForCode0Or200AndEmptyDataIsNull() {
        // Success means code 0 or 200. The text is read from either "message" or "msg", and an
        // empty data object parses as null.
        val ok = ApiClient.parseBaseBean<TokenData>("""{"code":200,"message":"m","data":{"token":"t"}}""", TokenData::class.java)
        assertEquals("t", ok.data!!.token)
        assertEquals("m", ok.msg)
        val failed = ApiClient.parseBaseBean<TokenData>("""{"code":18001,"msg":"x","data":{}}""", TokenData::class.java)
        assertFalse(failed.isSuccess)
        assertNull(failed.data)
    }

    @Test
    fun brandColorsFillMissingShadesFromTheOthers() {
        // A missing shade is filled from the others: primary " #22 " and deep "#33" give #22, #22,
        // #33 after trimming. When the only shade given is blank, there is nothing to derive from
        // and the result is null.
        assertEquals(Triple("#22", "#22", "#33"), AppBrandColors(primary = " #22 ", deep = "#33").resolveColorTriple())
        assertNull(AppBrandColors(light = " ").resolveColorTriple())
    }
}
