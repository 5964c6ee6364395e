/*
 * Wraps a signing SDK (DYMobile and DYSign) in a singleton. initialize stores the Context, starts
 * DYMobile against the server for the given environment number, and records the base URL and
 * environment. A device sign token is created once, and its Base64 public key is cached in
 * BluPreferences. Every persistence call goes through getBluSharedPref, so initialize must run
 * first. Request signatures join their fields with '#' and are signed by the SDK while runBlocking
 * blocks the caller; the linkage signature is instead an HMAC-SHA256 keyed by a challenge.
 */
package com.bravinor

import android.app.KeyguardManager
import android.content.Context
import android.provider.Settings
import android.util.Log
import app.NotInitializedException
import app.holder.BluPreferences
import app.holder.InstanceHolder
import com.evderex.mobile.DYMobile
import com.evderex.mobile.DYMobileUtils
import com.evderex.mobile.DYStatus
import com.evderex.mobile.credentials.DYNoCredentials
import com.evderex.mobile.tokens.sign.DYSign
import com.evderex.mobile.tokens.sign.DYSignTokenFactory
import com.evderex.mobile.tokens.sign.IDYSignToken
import java.io.UnsupportedEncodingException
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

object BraviNor {

    /**
     * Environment numbers used as keys of the two URL maps; InstanceHolder.env is compared with
     * ENV_PROD so that Log.d output of payloads, keys and signatures only happens outside
     * production.
     */
    const val ENV_PROD = 0
    const val ENV_UAT = 1
    const val ENV_DEV = 2
    const val ENV_STG = 3
    const val ENV_DRC = 4
    const val ENV_CUSTOM = 99

    /**
     * Only getValue applies the withDefault fallback, so an environment number with no entry, such
     * as 7, gets DefaultCotServerProvider's server; plain get or [] would return null instead.
     */
    val BLU_COT_SERVER = mapOf(
        ENV_PROD to "https://app.wallet.example/dyadic-mobile-server",
        ENV_DRC to "https://test-app.wallet.example/dyadic-mobile-server",
        ENV_UAT to "https://uat.vendor.example/dyadic-mobile-server",
        ENV_DEV to "https://dev.vendor.example/dyadic-mobile-server",
        ENV_STG to "https://dev.vendor.example/dyadic-mobile-server",
        ENV_CUSTOM to "https://dev.vendor.example/dyadic-mobile-server"

    ).withDefault(DefaultCotServerProvider())

    /**
     * Read through getValue in initDyMobile, so unknown environment numbers fall back to
     * DefaultBaseUrlProvider; the ENV_CUSTOM entry is never read there, because that branch takes
     * customBaseUrl instead.
     */
    val BLU_BASE_URL = mapOf(
        ENV_PROD to "https://page.wallet.example/pay",
        ENV_DRC to "https://test-page.wallet.example/pay",
        ENV_UAT to "https://uat.vendor.example/pay",
        ENV_DEV to "https://dev.vendor.example/pay",
        ENV_STG to "https://stg2-api.partner.example/pay",
        ENV_CUSTOM to ""
    ).withDefault(DefaultBaseUrlProvider())

    /**
     * Set by initDyMobile; stays null before initialize, and is also null for ENV_CUSTOM when no
     * customBaseUrl is passed.
     */
    internal var bluBaseUrl: String? = null
    /**
     * Set by initialize and cleared by destroy; getBluSharedPref throws while it is null, and
     * removeToken does nothing.
     */
    private var context: Context? = null

    /**
     * Logs the end time and the elapsed time, e.g. startTime 1000 and finish 1250 log "250 ms".
     */
    private fun finishLog(startTime : Long, activity: String) {
        val finish = System.currentTimeMillis()
        Log.i("BraviNorLog", "Finish $activity token at $finish")
        val duration = finish - startTime
        Log.i("BraviNorLog", "$activity duration: $duration ms")
    }

    /**
     * Returns the cached Base64 public key at once if preferences hold one; otherwise it asks
     * DYSign to create a token named "BLU_PUBLIC_KEY" and suspends until the listener resumes. A
     * NotInitializedException from getBluSharedPref is thrown before any SDK call.
     */
    suspend fun createSignToken(username: String): String? = suspendCoroutine {
        val publicKey = getBluSharedPref().getString("BLU_PUBLIC_KEY")
        if (publicKey == null) {
            val start = System.currentTimeMillis()
            Log.i("BraviNorLog", "Start creating sign token at $start")
            DYSign.getInstance().createSignToken(
                "BLU_PUBLIC_KEY",
                username,
                DYNoCredentials(),
                null,
                object : DYSignTokenFactory.DYInitTokenListener {
                    override fun completed(status: DYStatus, token: IDYSignToken?) {
                        try {
                            // Status code 0 is success; any other code resumes the caller with a
                            // Throwable that carries the code, the description and the suggestion.
                            if (status.code == 0) {
                                // The encoded public key is stored Base64-encoded, so later calls
                                // take the cached branch and skip the SDK.
                                val key = token!!.publicKey.encoded
                                val rawPublicKey = DYMobileUtils.BytesToBase64(key)
                                getBluSharedPref().putString(
                                    "BLU_PUBLIC_KEY",
                                    rawPublicKey
                                )

                                if (InstanceHolder.env != ENV_PROD) {
                                    Log.d("BraviNorLog", "Logging token: $rawPublicKey")
                                }
                                finishLog(start, "create sign token")
                                it.resume(rawPublicKey)
                            } else {
                                Log.e(
                                    "BraviNorLog",
                                    "Logging create token failed: ${status.description}"
                                )
                                finishLog(start, "failed create sign token")
                                // A null or blank suggestion is shown as "N/A" in the failure
                                // message.
                                val action = if (status.suggestion.isNullOrBlank()) "N/A" else status.suggestion
                                val message = String.format(
                                    "createSignToken failed with status code %d : %s. Suggestion : %s",
                                    status.code,
                                    status.description,
                                    action
                                )
                                it.resumeWithException(Throwable(message))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e("BraviNorLog", "Logging create token exception: ${e.message}")
                            finishLog(start, "cannot create sign token")
                            it.resumeWithException(e)
                        }
                    }
                })
        } else {
            it.resume(getBluSharedPref().getString("BLU_PUBLIC_KEY"))
        }
    }

    /**
     * Requires context to be set; otherwise it throws NotInitializedException. The result is the
     * shared BluPreferences instance.
     */
    private fun getBluSharedPref(): BluPreferences {
        val appContext = context
        if (appContext != null) {
            // Lazily creates the shared preferences instance once, guarded by the holder's lock
            val holder = BluPreferences.HOLDER
            var instance = holder.instance
            // Double-checked locking: the instance is re-read inside the lock so that only one
            // thread calls creator. creator is cleared afterwards, so all later calls must find
            // the stored instance.
            if (instance == null) {
                synchronized(holder) {
                    instance = holder.instance
                    if (instance == null) {
                        val creator = holder.creator!!
                        instance = creator(appContext)
                        holder.instance = instance
                        holder.creator = null
                    }
                }
            }
            val preferences = instance
            if (preferences != null) {
                return preferences
            }
        }
        throw NotInitializedException("Context has not been initialized")
    }

    /**
     * Swallows and logs any exception from SDK init or URL lookup, so initialize returns normally
     * even when DYMobile failed to start.
     */
    private fun initDyMobile(envNo: Int, cotDomain: String, customBaseUrl: String? = null) {
        try {
            // DYMobile is initialised only when a context is present.
            context?.let {
                DYMobile.getInstance().init(it, BLU_COT_SERVER.getValue(envNo), null, cotDomain, null)
            }
            bluBaseUrl = if (envNo != ENV_CUSTOM) BLU_BASE_URL.getValue(envNo) else customBaseUrl
        } catch (e: Exception) {
            Log.e("BraviNorLog", "Logging init exception: ${e.message}")
        }
    }

    private fun isDeviceLocked(): Boolean {
        val keyguardManager =
            context?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return keyguardManager?.isDeviceSecure ?: false
    }

    private fun isPasswordOrPinSet(): Boolean {
        val keyguardManager =
            context?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return keyguardManager?.isKeyguardSecure ?: false
    }

    private fun isPatternSet() : Boolean {
        try {
            return Settings.Secure.getInt(context?.contentResolver, Settings.Secure.LOCK_PATTERN_ENABLED) == 1
        } catch (snfe: Settings.SettingNotFoundException) {
            if (InstanceHolder.env != ENV_PROD) {
                Log.d("BraviNorLog", "Can't check whether the device lock pattern is set or not - ${snfe.message}")
            }
        }
        return false
    }

    /**
     * True only when the preference key is non-blank and the SDK also reports an existing sign
     * token, so a key cached locally whose SDK token is gone counts as absent.
     */
    fun isHavePublicKey(): Boolean {
        val key = getBluSharedPref().getString("BLU_PUBLIC_KEY")
        return !key.isNullOrBlank() && DYSign.getInstance().signTokenExists()
    }

    /**
     * Removes the cached key first, so the next createSignToken call asks the SDK for a new token;
     * both steps are skipped when context is null.
     */
    fun removeToken() {
        context?.let {
            getBluSharedPref().prefs.edit().run {
                remove("BLU_PUBLIC_KEY")
                apply()
            }
            DYSign.getInstance().deleteSignToken(DeleteTokenListener())
        }
    }

    /**
     * Stores the token and its expiry as separate preference strings, which getMfaToken reads
     * back.
     */
    fun storeMfaToken(token: String, expTime: String) {
        getBluSharedPref().putString("BLU_MFA_TOKEN", token)
        getBluSharedPref().putString("BLU_MFA_EXP_TIME", expTime)
    }

    /**
     * Builds the JSON text by interpolation, e.g. "abc" and "123" give {"token":"abc",
     * "expiryTime":"123"}; a missing value shows up as the text null inside the quotes.
     */
    fun getMfaToken(): String {
        val token = getBluSharedPref().getString("BLU_MFA_TOKEN")
        val expTime = getBluSharedPref().getString("BLU_MFA_EXP_TIME")

        return """{"token":"$token", "expiryTime":"$expTime"}"""
    }

    /**
     * Signs "openAuthWebview#companyCode#username#deviceId#timestamp"; e.g. C1, u, d, t gives
     * "openAuthWebview#C1#u#d#t". runBlocking blocks the calling thread until the SDK callback
     * resumes generateDigitalSignature.
     */
    @Throws(InterruptedException::class)
    internal fun generateAuthSignature(
        companyCode: String,
        username: String,
        deviceId: String,
        timestamp: String
    ): String {
        val stringToSign = "openAuthWebview#$companyCode#$username#$deviceId#$timestamp".toByteArray()

        if (InstanceHolder.env != ENV_PROD) {
            Log.d("BraviNorLog", "Logging auth sign: ${DYMobileUtils.BytesToUTF8(stringToSign)}")
        }
        return runBlocking { generateDigitalSignature(stringToSign) }
    }

    /**
     * Same as generateAuthSignature except the prefix is "openTopUpWebview", so the two signatures
     * differ even for identical fields.
     */
    @Throws(InterruptedException::class)
    internal fun generateTopUpSignature(
        companyCode: String,
        username: String,
        deviceId: String,
        timestamp: String
    ): String {
        val stringToSign = "openTopUpWebview#$companyCode#$username#$deviceId#$timestamp".toByteArray()

        if (InstanceHolder.env != ENV_PROD) {
            Log.d("BraviNorLog", "Logging auth sign: ${DYMobileUtils.BytesToUTF8(stringToSign)}")
        }
        return runBlocking { generateDigitalSignature(stringToSign) }
    }

    /**
     * Signs the eight fields joined by '#' with no leading prefix, in the fixed order shown; a
     * change of order changes the signature.
     */
    @Throws(InterruptedException::class)
    internal fun generatePaymentSignature(
        companyCode: String,
        username: String,
        deviceId: String,
        virtualAccountNumber: String,
        partnerReferenceNumber: String,
        amount: String,
        customerAdminFee: String,
        timestamp: String
    ): String {
        val stringToSign = "$companyCode#$username#$deviceId#$virtualAccountNumber#$partnerReferenceNumber#$amount#$customerAdminFee#$timestamp".toByteArray()

        if (InstanceHolder.env != ENV_PROD) {
            Log.d("BraviNorLog", "Logging payment: ${DYMobileUtils.BytesToUTF8(stringToSign)}")
        }
        return runBlocking { generateDigitalSignature(stringToSign) }
    }

    /**
     * Signs companyCode, username, deviceId, partnerReferenceNumber, qrisCode and timestamp joined
     * by '#', with no prefix, blocking like the other signature builders.
     */
    @Throws(InterruptedException::class)
    internal fun generateQrisSignature(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        qrisCode: String,
        timestamp: String
    ): String {
        val stringToSign = "$companyCode#$username#$deviceId#$partnerReferenceNumber#$qrisCode#$timestamp".toByteArray()

        if (InstanceHolder.env != ENV_PROD) {
            Log.d("BraviNorLog", "Logging qris: ${DYMobileUtils.BytesToUTF8(stringToSign)}")
        }
        return runBlocking { generateDigitalSignature(stringToSign) }
    }

    /**
     * Signs the bytes with the DYSign token and no credentials, and returns the signature
     * Base64-encoded. Only UnsupportedEncodingException is caught here; any other exception from
     * the sign call propagates to the caller.
     */
    internal suspend fun generateDigitalSignature(stringToSign: ByteArray): String = suspendCoroutine {
        val start = System.currentTimeMillis()
        Log.i("BraviNorLog", "Start generate digital signature at $start")
        try {
            DYSign.getInstance().sign(
                stringToSign,
                DYNoCredentials(),
                null,
                object : IDYSignToken.DYSignListener {
                    override fun completed(status: DYStatus, signature: ByteArray?) {
                        // A non-zero status becomes a Throwable whose message includes the code,
                        // the description and the suggestion ("N/A" when blank).
                        if (status.code == 0) {
                            if (InstanceHolder.env != ENV_PROD) {
                                Log.d("BraviNorLog", "Logging digital signature: ${DYMobileUtils.BytesToBase64(signature)}")
                            }
                            finishLog(start, "generate digital signature")
                            it.resume(DYMobileUtils.BytesToBase64(signature))
                        } else {
                            Log.e("BraviNorLog", "Logging sign token failed: ${status.description}")
                            finishLog(start, "failed generate digital signature")
                            val action = if (status.suggestion.isNullOrBlank()) "N/A" else status.suggestion
                            val message = String.format(
                                "generateDigitalSignature failed with status %d : %s. Suggestion : %s",
                                status.code,
                                status.description,
                                action
                            )
                            it.resumeWithException(Throwable(message))
                        }
                    }
                }
            )
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            Log.e("BraviNorLog", "Logging sign token exception: ${e.message}")
            finishLog(start, "generate digital signature not supported")
            it.resumeWithException(e)
        }
    }

    /**
     * Unlike the other signatures, this one needs no SDK token and runs synchronously: HMAC-SHA256
     * over "companyCode#username#deviceId#timestamp", keyed by the challenge's bytes.
     */
    internal fun generateLinkageSignature(
        companyCode: String,
        username: String,
        deviceId: String,
        challenge: String?,
        timestamp: String
    ): String {
        val start = System.currentTimeMillis()
        Log.i("BraviNorLog", "Start generate linkage signature at $start")

        val encodeHmac = Mac.getInstance("HmacSHA256")
        val keyBytes: ByteArray? = challenge?.toByteArray()
        // SecretKeySpec throws IllegalArgumentException for a null or empty key, so a null or
        // empty challenge fails here.
        encodeHmac.init(SecretKeySpec(keyBytes, "HmacSHA256"))

        val stringToSign = "$companyCode#$username#$deviceId#$timestamp".toByteArray()
        if (InstanceHolder.env != ENV_PROD) {
            Log.d("BraviNorLog", "Logging linkage: ${DYMobileUtils.BytesToUTF8(stringToSign)}")
        }

        val hash = encodeHmac.doFinal(stringToSign)
        // The 32-byte HMAC becomes 64 hex characters, lowercased with Locale.US so the result does
        // not depend on the device locale.
        val signature = DYMobileUtils.bytesToHex(hash).lowercase(Locale.US)
        if (InstanceHolder.env != ENV_PROD) {
            Log.d("BraviNorLog", "Logging linkage signature: $signature")
        }

        finishLog(start, "generate linkage signature")
        return signature
    }

    /**
     * Returns the cached public key if one exists, the same as createSignToken.
     */
    internal suspend fun generateUnboundKey(username: String): String? {
        return createSignToken(username)
    }

    /**
     * context must be assigned before initDyMobile, because initDyMobile reads it to initialise
     * DYMobile; env is recorded last.
     */
    fun initialize(
        context: Context,
        envNo: Int,
        cotDomain: String,
        customBaseUrl: String? = null
    ) {
        this.context = context
        initDyMobile(envNo, cotDomain, customBaseUrl)
        InstanceHolder.env = envNo
    }

    /**
     * Clears context first, so later preference access throws NotInitializedException; bluBaseUrl
     * and InstanceHolder.env keep their values.
     */
    fun destroy() {
        context = null
        DYMobile.getInstance().destroy()
    }
}
