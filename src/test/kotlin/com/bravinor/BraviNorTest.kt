/*
 * Tests the BraviNor signing entry point under Robolectric with a keystore provider installed.
 * createSignToken returns a Base64 X.509 EC public key, and every signature is checked here with
 * the standard SHA256withECDSA verifier over the expected '#'-joined text. Each test starts
 * initialized with no token and ends with destroy, so a test that calls destroy itself must call
 * start() before any further calls.
 */
package com.bravinor

import app.NotInitializedException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BraviNorTest {

    /**
     * The same setup is repeated inside a test to show what survives a restart.
     */
    private fun start() = BraviNor.initialize(RuntimeEnvironment.getApplication(), BraviNor.ENV_UAT, "cot.example")

    /**
     * runBlocking runs the call on the test thread, and !! fails the test if no token comes back.
     */
    private fun createToken() = runBlocking { BraviNor.createSignToken("u1")!! }

    /**
     * Both the key and the signature arrive Base64-encoded; the key as an X.509
     * SubjectPublicKeyInfo.
     */
    private fun verifies(publicKey: String, text: String, signature: String) =
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))))
            update(text.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        start()
        // A restart keeps the token, as the first test shows, so a token left by an earlier test
        // is removed here.
        BraviNor.removeToken()
    }

    @After
    fun tearDown() = BraviNor.destroy()

    @Test
    fun createSignTokenKeepsOneTokenUntilRemoved() {
        val key = createToken()
        assertEquals(key, createToken())
        // The second call made no new key pair: the token still signs under the first key.
        assertTrue(verifies(key, "t", runBlocking { BraviNor.generateDigitalSignature("t".toByteArray()) }))
        // A new start still knows the token.
        BraviNor.destroy()
        start()
        assertTrue(BraviNor.isHavePublicKey())
        BraviNor.removeToken()
        assertFalse(BraviNor.isHavePublicKey())
        assertNotEquals(key, createToken())
    }

    @Test
    fun signaturesVerifyOverTheJoinedStrings() {
        val key = createToken()
        // The expected text is the arguments joined by '#', ending with the timestamp "123"; only
        // the auth and top-up texts start with an action name.
        mapOf(
            "openAuthWebview#C01#u1#d1#123" to BraviNor.generateAuthSignature("C01", "u1", "d1", "123"),
            "openTopUpWebview#C01#u1#d1#123" to BraviNor.generateTopUpSignature("C01", "u1", "d1", "123"),
            "C01#u1#d1#VA9#R7#10000#0#123" to
                BraviNor.generatePaymentSignature("C01", "u1", "d1", "VA9", "R7", "10000", "0", "123"),
            "C01#u1#d1#R7#QR1#123" to BraviNor.generateQrisSignature("C01", "u1", "d1", "R7", "QR1", "123")
        ).forEach { (text, signature) -> assertTrue(text, verifies(key, text, signature)) }
    }

    @Test
    fun signatureWithoutTokenFailsWithStatus() {
        val e = assertThrows(Throwable::class.java) { BraviNor.generateAuthSignature("C01", "u1", "d1", "123") }
        // Without a token the call throws, and its message carries this status text.
        assertTrue(e.message, e.message!!.contains("status 2 : No sign token"))
    }

    @Test
    fun linkageSignatureIsHmacHex() {
        // The expected value is HMAC-SHA256 keyed with the fourth argument over the other values
        // plus the timestamp, written as lowercase hex with two digits per byte.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("ch".toByteArray(), "HmacSHA256")) }
        val expected = mac.doFinal("C01#u1#d1#123".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(expected, BraviNor.generateLinkageSignature("C01", "u1", "d1", "ch", "123"))
    }

    @Test
    fun callsNeedInitialize() {
        BraviNor.destroy()
        assertThrows(NotInitializedException::class.java) { BraviNor.isHavePublicKey() }
        // Unlike isHavePublicKey, a signature call made after destroy surfaces as a Throwable
        // whose message says "not initialized".
        val e = assertThrows(Throwable::class.java) { BraviNor.generateAuthSignature("C01", "u1", "d1", "123") }
        assertTrue(e.message, e.message!!.contains("not initialized"))
    }
}
