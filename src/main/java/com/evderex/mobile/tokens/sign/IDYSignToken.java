package com.evderex.mobile.tokens.sign;

import com.evderex.mobile.DYStatus;

import java.security.PublicKey;

public interface IDYSignToken
{
	interface DYSignListener
	{
		/**
		 * signature is the DER-encoded SHA256withECDSA signature, null unless status.code is 0.
		 */
		void completed(DYStatus status, byte[] signature);
	}

	/**
	 * The token's P-256 public key; getEncoded() gives its X.509 encoding.
	 */
	PublicKey getPublicKey();
}
