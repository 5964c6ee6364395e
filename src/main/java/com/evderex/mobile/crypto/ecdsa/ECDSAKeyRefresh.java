/*
 * Refreshes an ECDSA key share and replaces its Paillier key in a two-party exchange between an
 * initiator (request1, request2, evaluate) and a responder (response1, response2). The initiator
 * generates a new Paillier key and sends its modulus; the responder commits to a random 32-byte
 * seed by its SHA-256 hash and may add a 40-round proof the initiator can only answer using phi of
 * its modulus. The initiator then sends its own seed and the proof hash, the responder checks them
 * and reveals its seed, and both call key.refresh with the initiator's seed first. Between steps
 * the object is saved and restored through convert, and the constructor's ECDSAKey is changed in
 * place.
 */
package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;
import com.evderex.mobile.crypto.misc.PaillierKey;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public class ECDSAKeyRefresh implements Convertable
{
    private ECDSAKey key;
    private boolean proofEnabled = false;
    /**
     * On the initiator this holds the seed it generated in request2 and sent; localSeed is the
     * responder's own seed, kept secret until response2.
     */
    private byte[] peerSeed = new byte[0];
    private byte[] localSeed = new byte[0];
    private byte[] commitment = new byte[0];
    /**
     * commitment is the responder's hash as seen by the initiator; expectedHash is the digest from
     * buildProof that the initiator's answer must equal on the responder.
     */
    private byte[] expectedHash = new byte[0];
    private BigNum modulus = new BigNum();
    private PaillierKey paillierKey;
    private SecureRandom random = new SecureRandom();
    
    public ECDSAKeyRefresh(ECDSAKey keyshare)
    {
        key = keyshare;
    }
    
    public ECDSAKey getKey()
    {
        return key;
    }

    /**
     * Initiator's first step: generates a Paillier key sized by modulusBits for the curve order
     * and sends only its modulus; the private parts stay in paillierKey, so this object must be
     * saved for request2 and evaluate.
     */
    public Request1 request1(boolean withProof)
    {
        Request1 message = new Request1();
        proofEnabled = message.proofEnabled = withProof;
        BigNum order = key.params.curve.order;
        paillierKey = new PaillierKey();
        paillierKey.generate(modulusBits(order));
        message.modulus = paillierKey.getN();
        return message;
    }

    public Response1 response1(Request1 message)
    throws ErrorException
    {
        Response1 response = new Response1();

        // The responder adopts the initiator's choice, so both sides agree on whether the proof is
        // sent.
        response.proofEnabled = proofEnabled = message.proofEnabled;

        // select local seed
        localSeed = new byte[32];
        random.nextBytes(localSeed);

        // Only the hash goes out now; the seed is revealed in response2, after the initiator's
        // seed has arrived, so it is fixed before that seed is known.
        response.commitment = HashUtils.calcSHA256(localSeed);

        modulus = message.modulus;
        // The peer's modulus must be as large as the one request1 generates, else -5.
        if (modulus.numBits() < modulusBits(key.params.curve.order)) throw new ErrorException(-5);
        if (proofEnabled)
        {
            response.nums = new BigNum[40];
            response.challenges = new BigNum[40];
            response.responses = new BigNum[40];
            expectedHash = buildProof(modulus, response.nums, response.challenges, response.responses);
        }
        
        return response;
    }

    public Request2 request2(Response1 message)
    throws ErrorException
    {
        Request2 request = new Request2();

        // This is the value set by request1 or restored by convert, not the flag in the incoming
        // message.
        request.proofEnabled = proofEnabled;

        commitment = message.commitment;

        peerSeed = new byte[32];
        random.nextBytes(peerSeed);
        request.seed = peerSeed;

        if (proofEnabled)
        {
            // checkProof indexes rounds 0 to 39, so each array must hold exactly 40 entries.
            if (message.nums.length != 40) throw new ErrorException(-4); 
            if (message.challenges.length != 40) throw new ErrorException(-4); 
            if (message.responses.length != 40) throw new ErrorException(-4); 
            // Only this side can check the proof, since it needs paillierKey.getPhiN() from the
            // key generated in request1.
            request.proof = checkProof(paillierKey.getN(), paillierKey.getPhiN(), message.nums, message.challenges, message.responses);
        }
        
        return request;
    }

    public void evaluate(Response2 message)
    throws ErrorException
    {
        // The check comes before any change, so a mismatch leaves the key and its Paillier key
        // untouched.
        if (Arrays.equals(HashUtils.calcSHA256(message.seed), commitment) == false) throw new ErrorException(-4);
        
        // Initiator side: flag false, its own seed first and the responder's second; it then
        // installs the private Paillier key from the N, P and Q generated in request1.
        key.refresh(false, peerSeed, message.seed);
        key.paillierKey = new PaillierKey();
        key.paillierKey.createPrv(paillierKey.getN(), paillierKey.getP(), paillierKey.getQ());
    }

    public Response2 response2(Request2 message)
    throws ErrorException
    {
        Response2 response = new Response2();
        if (message.seed.length < 32) throw new ErrorException(-5); 
        // When no proof was built, expectedHash keeps its empty initial value and the received
        // proof is compared against that.
        if (Arrays.equals(expectedHash, message.proof) == false) throw new ErrorException(-4);
        
        response.seed = localSeed;
        // Responder side: flag true, the initiator's seed first and its own second, the same order
        // evaluate uses, then the initiator's modulus is kept as a public Paillier key.
        key.refresh(true, message.seed, localSeed);
        key.paillierKey = new PaillierKey();
        key.paillierKey.createPub(modulus);
        return response;
    }

    @Override
    public void convert(Converter convert)
    throws ErrorException
    {
        // The same method writes and reads, each field taking the converted value of itself; field
        // order after version byte 0 is the encoding. The key is not included and comes from the
        // constructor.
        final int end = convert.beginStruct();

        convert.convertVersion((byte)0);
        proofEnabled = convert.convert(proofEnabled);
        peerSeed = convert.convert(peerSeed);
        localSeed = convert.convert(localSeed);
        commitment = convert.convert(commitment);

        // paillier key
        if (paillierKey == null) paillierKey = new PaillierKey();
        paillierKey.convert(convert);

        expectedHash = convert.convert(expectedHash);
        modulus = BigNum.convertBigNum(convert, modulus);
        
        convert.endStruct(end);
    }

    /** The Paillier modulus size, in bits, that both key generation and refresh hold to. */
    static int modulusBits(BigNum order)
    {
        // For a 256-bit curve order, 256*9 = 2304 exceeds 2048, giving 2304 bits; any order of 227
        // bits or fewer gives the 2048-bit floor.
        return Math.max(2048, order.numBits()*9);
    }

    public static class Request1 implements Convertable
    {
        private boolean proofEnabled;
        private BigNum modulus;
        @Override
        public void convert(Converter convert)
        throws ErrorException
        {
            final int end = convert.beginStruct();

            convert.convertVersion((byte)0);
            proofEnabled = convert.convert(proofEnabled);
            modulus = BigNum.convertBigNum(convert, modulus);
            
            convert.endStruct(end);
        }
    }

    public static class Response1 implements Convertable
    {
        private boolean proofEnabled;
        private byte[] commitment;
        private BigNum[] nums, challenges, responses;

        @Override
        public void convert(Converter convert)
        throws ErrorException
        {
            final int end = convert.beginStruct();

            convert.convertVersion((byte)0);
            proofEnabled = convert.convert(proofEnabled);
            commitment = convert.convert(commitment);
            // The arrays are present only when proofEnabled, which is converted first so decoding
            // knows whether to read them.
            if (proofEnabled) nums = BigNum.convertBigNums(convert, nums);
            if (proofEnabled) challenges = BigNum.convertBigNums(convert, challenges);
            if (proofEnabled) responses = BigNum.convertBigNums(convert, responses);
            
            convert.endStruct(end);
        }
    }

    public static class Request2 implements Convertable
    {
        private boolean proofEnabled;
        private byte[] seed;
        private byte[] proof;

        @Override
        public void convert(Converter convert)
        throws ErrorException
        {
            final int end = convert.beginStruct();

            convert.convertVersion((byte)0);

            proofEnabled = convert.convert(proofEnabled);
            seed = convert.convert(seed);
            proof = convert.convert(proof);
            
            convert.endStruct(end);
        }
    }

    public static class Response2 implements Convertable
    {
        private byte[] seed;

        @Override
        public void convert(Converter convert)
        throws ErrorException
        {
            final int end = convert.beginStruct();

            convert.convertVersion((byte)0);
            seed = convert.convert(seed);
            
            convert.endStruct(end);
        }
    }

    /**
     * Each of 40 rounds picks p below N, publishes nums = p^N mod N and hashes p into the returned
     * digest, then adds a non-interactive proof: u = r^N mod N, a challenge from SHA-256 of N,
     * nums and u, and response r·p^challenge mod N. Callers supply arrays of at least 40 entries.
     */
    protected static byte[] buildProof(final BigNum modulus, BigNum[] nums, BigNum[] challenges, BigNum[] responses)
    {
        final MessageDigest hasher = HashUtils.getSHA256();

        for (int ii = 0; ii != 40; ++ii)
        {
            final BigNum p = BigNum.randRange(modulus);
            HashUtils.sha256Update(hasher, p);
            nums[ii] = p.powMod(modulus, modulus);
            final BigNum r = BigNum.randRange(modulus);
            final MessageDigest e = HashUtils.getSHA256();
            final BigNum u = r.powMod(modulus, modulus);
            HashUtils.sha256Update(e, modulus);
            HashUtils.sha256Update(e, nums[ii]);
            HashUtils.sha256Update(e, u);
            challenges[ii] = BigNum.fromBin(e.digest(), 0, 8);
            responses[ii] = r.mulMod(p.powMod(challenges[ii], modulus), modulus);
        }

        return hasher.digest();
    }

    /**
     * Rejects values sharing a factor with N, recomputes u as response^N · nums^((phi − challenge)
     * mod N) mod N, which equals r^N for an honest response and a challenge below phi since p^phi
     * ≡ 1, and compares challenges. Raising nums = p^N to invphi, the inverse of N modulo phi,
     * gives back p, so the digest matches buildProof's only when phi is known.
     */
    protected static byte[] checkProof(final BigNum modulus, final BigNum phi, final BigNum[] nums, final BigNum[] challenges, final BigNum[] responses)
    throws ErrorException
    {
        final MessageDigest hasher = HashUtils.getSHA256();
        BigNum invphi = modulus.invMod(phi);

        for (int ii = 0; ii != 40; ++ii)
        {
            if (BigNum.gcd(nums[ii], modulus).compareTo(1) != 0) throw new ErrorException(-4);
            if (BigNum.gcd(responses[ii], modulus).compareTo(1) != 0) throw new ErrorException(-4);
            final BigNum u = responses[ii].powMod(modulus, modulus).mulMod(nums[ii].powMod(phi.subMod(challenges[ii], modulus), modulus), modulus);
            if (BigNum.gcd(u, modulus).compareTo(1) != 0) throw new ErrorException(-4);
            final MessageDigest e = HashUtils.getSHA256();
            HashUtils.sha256Update(e, modulus);
            HashUtils.sha256Update(e, nums[ii]);
            HashUtils.sha256Update(e, u);
            final BigNum c = BigNum.fromBin(e.digest(), 0, 8);
            if (c.compareTo(challenges[ii]) != 0) throw new ErrorException(-4);
            HashUtils.sha256Update(hasher, nums[ii].powMod(invphi, modulus));
        }

        return hasher.digest();
    }
}
