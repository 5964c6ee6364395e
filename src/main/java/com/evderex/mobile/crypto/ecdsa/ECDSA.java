/*
 * Exposes each step of a two-party ECDSA key generation, key refresh and signing protocol as a
 * static call on byte arrays, plus two SHA256withECDSA verifiers. Every protocol step decodes its
 * inputs with Converter.convert(object, bytes), wraps the decoded ECDSAKey in a protocol object,
 * runs one step and encodes the results with Converter.convert(object). No protocol data is kept
 * between calls: a step that has a later step returns its serialized protocol object as state, and
 * the caller must pass that state back with the same key and parameters. Key generation runs
 * generateECDSAGenerationRequest, the peer's generateECDSAGenerationResponse, then
 * evaluateECDSAGenerationResponse. Signing runs signECDSARequest1, the peer's signECDSAResponse1,
 * signECDSARequest2, the peer's signECDSAResponse2, then signECDSAEvaluate.
 */
package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.utils.DYLog;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

public class ECDSA
{
    private static final String TAG = ECDSA.class.getSimpleName();
    
    /**
     * Final key-generation step. keyBytes holds the serialized key state and responseBytes
     * the peer's response. Returns the updated key.
     */
    public static final byte[] evaluateECDSAGenerationResponse(byte[] keyBytes, byte[] responseBytes)
    throws Throwable
    {
    	// Key generation keeps no separate state array, so whatever the request step needs later
    	// must travel inside the key it returned, which is decoded here before the generator is
    	// built around it.
    	ECDSAKey ecdsaKey = new ECDSAKey();
    	Converter.convert(ecdsaKey, keyBytes);
    	ECDSAKeyGen.Response response = new ECDSAKeyGen.Response();
    	Converter.convert(response, responseBytes);
    	ECDSAKeyGen ecdsaKeyGen = new ECDSAKeyGen(ecdsaKey);
    	ecdsaKeyGen.evaluate(response);
    	return Converter.convert(ecdsaKeyGen.getKey());
    }
    
    /**
     * Starts key generation on a fresh ECDSAKey over the curve from NativeCrypto.getP256().
     * Returns {request for the peer, key to keep}; that key must later be passed as keyBytes to
     * evaluateECDSAGenerationResponse together with the peer's response.
     */
    public static final byte[][] generateECDSAGenerationRequest()
    throws Throwable
    {
    	// calculation
    	ECDSAKey ecdsaKey = new ECDSAKey();
    	ECDSAKeyGen ecdsaKeyGen = new ECDSAKeyGen(ecdsaKey);
    	ECDSAKeyGen.Request request = ecdsaKeyGen.request(NativeCrypto.getP256());
    	// output
    	return new byte[][] { Converter.convert(request), Converter.convert(ecdsaKeyGen.getKey()) };
    }
    
    /**
     * Peer side of key generation: answers the request from generateECDSAGenerationRequest on a
     * fresh ECDSAKey. Returns {response to send back, this side's key}; this side has no later
     * step, so no state is returned.
     */
    public static final byte[][] generateECDSAGenerationResponse(byte[] requestBytes)
    throws Throwable
    {
    	// calculation
    	ECDSAKey ecdsaKey = new ECDSAKey();
    	ECDSAKeyGen ecdsaKeyGen = new ECDSAKeyGen(ecdsaKey);
    	ECDSAKeyGen.Request request = new ECDSAKeyGen.Request();
    	Converter.convert(request, requestBytes);
    	ECDSAKeyGen.Response response = ecdsaKeyGen.response(request);
    	// output
    	return new byte[][] { Converter.convert(response), Converter.convert(ecdsaKeyGen.getKey()) };
    }
    
    /**
     * keyBytes is the key and requestBytes the peer's Request1. Returns {refresh state,
     * Response1}; the state holds the seed behind the commitment and must be passed to
     * refreshECDSAResponse2.
     */
    public static final byte[][] refreshECDSAResponse1(byte[] keyBytes, byte[] requestBytes)
    throws Throwable
    {
    	// calculation
    	ECDSAKey ecdsaKey = new ECDSAKey();
    	// The key must be decoded before response1 runs, since response1 reads the curve order
    	// from it to check the size of the peer's modulus.
    	Converter.convert(ecdsaKey, keyBytes);
    	ECDSAKeyRefresh.Request1 request = new ECDSAKeyRefresh.Request1();
    	Converter.convert(request, requestBytes);
    	ECDSAKeyRefresh ecdsaKeyRefresh = new ECDSAKeyRefresh(ecdsaKey);
    	// The key is not returned here because response1 leaves it unchanged; only
    	// refreshECDSAResponse2 alters it.
    	ECDSAKeyRefresh.Response1 response = ecdsaKeyRefresh.response1(request);
    	// output
    	return new byte[][] { Converter.convert(ecdsaKeyRefresh), Converter.convert(response) };
    }
    
    /**
     * keyBytes is the key, requestBytes is decoded as the peer's Request2 and
     * stateBytes as the state saved by refreshECDSAResponse1. Returns {refreshed key,
     * Response2}.
     */
    public static final byte[][] refreshECDSAResponse2(byte[] keyBytes, byte[] stateBytes, byte[] requestBytes)
    throws Throwable
    {
    	// calculation
    	ECDSAKey ecdsaKey = new ECDSAKey();
    	Converter.convert(ecdsaKey, keyBytes);
    	ECDSAKeyRefresh.Request2 request = new ECDSAKeyRefresh.Request2();
    	Converter.convert(request, requestBytes);
    	ECDSAKeyRefresh ecdsaKeyRefresh = new ECDSAKeyRefresh(ecdsaKey);
    	// The refresh state carries no key of its own, so it is decoded after the constructor has
    	// taken the key from keyBytes; it restores the seed, the expected proof hash and the
    	// peer's modulus.
    	Converter.convert(ecdsaKeyRefresh, stateBytes);
    	// response2 checks the seed length and proof hash, then refreshes the key in place and
    	// replaces its Paillier key with the peer's public modulus; that modified key is the first
    	// element returned.
    	ECDSAKeyRefresh.Response2 response = ecdsaKeyRefresh.response2(request);
    	// output
    	return new byte[][] { Converter.convert(ecdsaKeyRefresh.getKey()), Converter.convert(response) };
    }
    
    /**
     * Final signing step. keyBytes is the key, paramsBytes the protocol parameters,
     * stateBytes the saved state and responseBytes the peer's Response2. The second element
     * is returned as evaluate produced it, without conversion.
     */
    public static final byte[][] signECDSAEvaluate(byte[] paramsBytes, byte[] keyBytes, byte[] stateBytes, byte[] responseBytes)
    throws Throwable
    {
    	// calculation
    	ECDSAKey ecdsaKey = new ECDSAKey();
    	// As in signECDSARequest2 and signECDSAResponse2, the protocol object is built from key
    	// and parameters first and the saved state is decoded into it afterwards.
    	Converter.convert(ecdsaKey, keyBytes);
    	ECDSAProtoParams ecdsaProtoParams = new ECDSAProtoParams();
    	Converter.convert(ecdsaProtoParams, paramsBytes);
    	ECDSAWithAutoRefresh.Response2 response2 = new ECDSAWithAutoRefresh.Response2();
    	Converter.convert(response2, responseBytes);
    	ECDSAWithAutoRefresh ecdsaWithAutoRefresh = new ECDSAWithAutoRefresh(ecdsaProtoParams, ecdsaKey);
    	Converter.convert(ecdsaWithAutoRefresh, stateBytes);
    	byte[] signature = ecdsaWithAutoRefresh.evaluate(response2);
    	// output
    	return new byte[][] { Converter.convert(ecdsaWithAutoRefresh.getKey()), signature };
    }
    
    /**
     * First signing step, run by the side that starts a signature over data; the two false
     * arguments to request1 are fixed, so callers cannot set them. Returns {state, Request1}; the
     * state goes to signECDSARequest2 with the same params and key.
     */
    public static final byte[][] signECDSARequest1(byte[] data, byte[] paramsBytes, byte[] keyBytes)
    throws Throwable
    {
    	// calculation
    	ECDSAKey ecdsaKey = new ECDSAKey();
    	Converter.convert(ecdsaKey, keyBytes);
    	ECDSAProtoParams ecdsaProtoParams = new ECDSAProtoParams();
    	Converter.convert(ecdsaProtoParams, paramsBytes);
    	ECDSAWithAutoRefresh ecdsaWithAutoRefresh = new ECDSAWithAutoRefresh(ecdsaProtoParams, ecdsaKey);
    	ECDSAWithAutoRefresh.Request1 request = ecdsaWithAutoRefresh.request1(data, false, false);
    	// output
    	return new byte[][] { Converter.convert(ecdsaWithAutoRefresh), Converter.convert(request) };
    }
    
    /**
     * Third signing step on the starting side: restores the state from signECDSARequest1, consumes
     * the peer's Response1 and returns {updated state, Request2}; that state later goes to
     * signECDSAEvaluate.
     */
    public static final byte[][] signECDSARequest2(byte[] paramsBytes, byte[] keyBytes, byte[] stateBytes, byte[] responseBytes)
    throws Throwable
    {
    	// calculation
    	ECDSAKey ecdsaKey = new ECDSAKey();
    	Converter.convert(ecdsaKey, keyBytes);
    	ECDSAProtoParams ecdsaProtoParams = new ECDSAProtoParams();
    	Converter.convert(ecdsaProtoParams, paramsBytes);
    	ECDSAWithAutoRefresh.Response1 response1 = new ECDSAWithAutoRefresh.Response1();
    	Converter.convert(response1, responseBytes);
    	ECDSAWithAutoRefresh ecdsaWithAutoRefresh = new ECDSAWithAutoRefresh(ecdsaProtoParams, ecdsaKey);
    	Converter.convert(ecdsaWithAutoRefresh, stateBytes);
    	ECDSAWithAutoRefresh.Request2 request = ecdsaWithAutoRefresh.request2(response1);
    	// output
    	return new byte[][] { Converter.convert(ecdsaWithAutoRefresh), Converter.convert(request) };
    }
    
    /**
     * Second signing step on the peer side: answers Request1 without any earlier state and returns
     * {state, Response1}, the state being what signECDSAResponse2 needs.
     */
    public static final byte[][] signECDSAResponse1(byte[] paramsBytes, byte[] keyBytes, byte[] requestBytes)
    throws Throwable
    {
    	// calculation
    	ECDSAKey ecdsaKey = new ECDSAKey();
    	Converter.convert(ecdsaKey, keyBytes);
    	ECDSAProtoParams ecdsaProtoParams = new ECDSAProtoParams();
    	Converter.convert(ecdsaProtoParams, paramsBytes);
    	ECDSAWithAutoRefresh.Request1 request1 = new ECDSAWithAutoRefresh.Request1();
    	Converter.convert(request1, requestBytes);
    	ECDSAWithAutoRefresh ecdsaWithAutoRefresh = new ECDSAWithAutoRefresh(ecdsaProtoParams, ecdsaKey);
    	ECDSAWithAutoRefresh.Response1 response1 = ecdsaWithAutoRefresh.response1(request1);
    	// output
    	return new byte[][] { Converter.convert(ecdsaWithAutoRefresh), Converter.convert(response1) };
    }
    
    /**
     * Fourth signing step on the peer side: restores the state from signECDSAResponse1 and answers
     * Request2; it returns the key instead of a state because this side has no later step.
     */
    public static final byte[][] signECDSAResponse2(byte[] paramsBytes, byte[] keyBytes, byte[] stateBytes, byte[] requestBytes)
    throws Throwable
    {
    	// calculation
    	ECDSAKey ecdsaKey = new ECDSAKey();
    	Converter.convert(ecdsaKey, keyBytes);
    	ECDSAProtoParams ecdsaProtoParams = new ECDSAProtoParams();
    	Converter.convert(ecdsaProtoParams, paramsBytes);
    	ECDSAWithAutoRefresh.Request2 request2 = new ECDSAWithAutoRefresh.Request2();
    	Converter.convert(request2, requestBytes);
    	ECDSAWithAutoRefresh ecdsaWithAutoRefresh = new ECDSAWithAutoRefresh(ecdsaProtoParams, ecdsaKey);
    	Converter.convert(ecdsaWithAutoRefresh, stateBytes);
    	ECDSAWithAutoRefresh.Response2 response2 = ecdsaWithAutoRefresh.response2(request2);
    	// output
    	return new byte[][] { Converter.convert(ecdsaWithAutoRefresh.getKey()), Converter.convert(response2) };
    }
    
    /**
     * Checks the signature with the certificate's public key through the JCA Signature API. Any
     * exception, such as a null certificate, a key of another algorithm or a malformed signature
     * encoding, yields false with nothing logged.
     */
    public final static boolean validateSHA256withECDSA(X509Certificate certificate, byte[] data, byte[] signature)
    {
        try
        {
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(certificate.getPublicKey());
            sig.update(data);
            return sig.verify(signature);
        }
        catch (Exception e)
        {
            return false;
        }
    }
    /**
     * Declared before the static block because static initializers run in textual order; placed
     * after it, this = null would overwrite the value the block computes. Stays null if the block
     * fails.
     */
    static private ECParameterSpec p256Spec = null;
    static
    {
        try
        {
            // A throwaway secp256r1 key pair is generated only to read the curve parameters from
            // its public key; the keys themselves are discarded.
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            ECGenParameterSpec ecGenSpec = new ECGenParameterSpec("secp256r1");
            g.initialize(ecGenSpec);
            p256Spec = ((ECPublicKey)g.generateKeyPair().getPublic()).getParams();
        }
        catch (Exception e)
        {
            // Failure is only logged; the byte-array overload then fails when building its
            // ECPublicKeySpec with a null spec and returns false.
            DYLog.d(TAG, "faield to create ECParameterSpec", e);
        }
    }
    /**
     * Checks a SHA256withECDSA signature against a public key given as bytes: the point is decoded
     * through NativeCrypto, paired with p256Spec into a JCA public key and verified with
     * Signature.
     */
    public final static boolean validateSHA256withECDSA(byte[] publicKey, byte[] data, byte[] signature)
    {
        try
        {
			// The point is decoded against NativeCrypto's P-256 curve, while the spec below comes
			// from the JCA secp256r1 parameters, so both must describe the same curve.
			ECPoint ecpoint = NativeCrypto.ECPoint.fromDer(NativeCrypto.getP256(), publicKey).toJAVAECpoint();

            ECPublicKeySpec spec = new ECPublicKeySpec(ecpoint, p256Spec);

            KeyFactory factory = KeyFactory.getInstance("EC");
            ECPublicKey key = (ECPublicKey)factory.generatePublic(spec);
            
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(key);
            sig.update(data);
            return sig.verify(signature);
        }
        catch (Exception e)
        {
            // Unlike the certificate overload, failures here are logged before false is returned.
            DYLog.e(TAG, "failed to validateSHA256withECDSA ", e);
            return false;
        }
    }
}
