package com.evderex.mobile.tokens.sign;

import android.content.Context;
import android.content.SharedPreferences;

import com.evderex.mobile.DYMobile;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.credentials.DYNoCredentials;
import com.evderex.mobile.crypto.dycrypto.DYCrypto;
import com.evderex.mobile.tokens.DYTokenFactory;
import com.evderex.mobile.utils.DYLog;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Map;

/**
 * The device sign token: one P-256 key pair in the Android keystore, under the name it was created
 * with. The name is kept in the library's own shared preferences, so the token is found again
 * after the app restarts. Every call needs DYMobile.init first and answers its listener before it
 * returns.
 */
public final class DYSign
{
	private static final String TAG = "DYSign";
	private static final String PREFERENCES = "DYSignToken";
	private static final String TOKEN_NAME = "TOKEN_NAME";

	private static final DYStatus SUCCESS = new DYStatus(0, "Success", null);
	private static final DYStatus NOT_INITIALIZED = new DYStatus(1, "The library is not initialized",
			"Call DYMobile.init with the application context first");
	private static final DYStatus NO_TOKEN = new DYStatus(2, "No sign token on this device",
			"Create a sign token first");
	private static final int KEYSTORE_ERROR = 3;

	private static final class SignToken implements IDYSignToken
	{
		private final PublicKey publicKey;

		SignToken(PublicKey publicKey)
		{
			this.publicKey = publicKey;
		}

		@Override
		public PublicKey getPublicKey()
		{
			return publicKey;
		}
	}

	private static final DYSign instance = new DYSign();

	private DYSign()
	{
	}

	public static DYSign getInstance()
	{
		return instance;
	}

	/**
	 * Makes a new key pair under name, replacing any key of that name. username and params are
	 * not used.
	 */
	public void createSignToken(String name, String username, DYNoCredentials credentials, Map<String, Object> params,
			DYSignTokenFactory.DYInitTokenListener listener)
	{
		DYMobile.DYInitParams init = DYMobile.getInstance().getDYInitParams();
		if (init == null)
		{
			listener.completed(NOT_INITIALIZED, null);
			return;
		}
		DYStatus status;
		IDYSignToken token = null;
		try
		{
			// No keyguard and no PIN, as DYNoCredentials asks for neither.
			byte[] point = DYCrypto.generateSignKeypairInSecureElement(name, false, init.context, false);
			PublicKey publicKey = toPublicKey(point);
			preferences(init).edit().putString(TOKEN_NAME, name).apply();
			token = new SignToken(publicKey);
			status = SUCCESS;
		}
		catch (Throwable e)
		{
			DYLog.e(TAG, "failed to create sign token", e);
			status = keystoreError(e);
		}
		listener.completed(status, token);
	}

	/**
	 * Signs data with the token's private key (SHA256withECDSA). credentials and params are not
	 * used.
	 */
	public void sign(byte[] data, DYNoCredentials credentials, Map<String, Object> params,
			IDYSignToken.DYSignListener listener)
	{
		DYMobile.DYInitParams init = DYMobile.getInstance().getDYInitParams();
		if (init == null)
		{
			listener.completed(NOT_INITIALIZED, null);
			return;
		}
		String name = preferences(init).getString(TOKEN_NAME, null);
		DYStatus status;
		byte[] signature = null;
		try
		{
			// signWithAndroidKeyStore answers null when the keystore has no key under the name.
			signature = name == null ? null : DYCrypto.signWithAndroidKeyStore(name, data);
			status = signature == null ? NO_TOKEN : SUCCESS;
		}
		catch (Throwable e)
		{
			DYLog.e(TAG, "failed to sign with sign token", e);
			status = keystoreError(e);
		}
		listener.completed(status, signature);
	}

	/**
	 * False before init, as no token can be known then.
	 */
	public boolean signTokenExists()
	{
		DYMobile.DYInitParams init = DYMobile.getInstance().getDYInitParams();
		if (init == null)
		{
			return false;
		}
		String name = preferences(init).getString(TOKEN_NAME, null);
		return name != null && DYCrypto.isEntryExists(name);
	}

	public void deleteSignToken(DYTokenFactory.DYDeleteTokenListener listener)
	{
		DYMobile.DYInitParams init = DYMobile.getInstance().getDYInitParams();
		if (init == null)
		{
			listener.tokenDeleted(NOT_INITIALIZED);
			return;
		}
		SharedPreferences preferences = preferences(init);
		String name = preferences.getString(TOKEN_NAME, null);
		if (name == null)
		{
			listener.tokenDeleted(NO_TOKEN);
			return;
		}
		DYCrypto.deleteTokenSignKey(name);
		preferences.edit().remove(TOKEN_NAME).apply();
		listener.tokenDeleted(SUCCESS);
	}

	private static SharedPreferences preferences(DYMobile.DYInitParams init)
	{
		return init.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static DYStatus keystoreError(Throwable e)
	{
		return new DYStatus(KEYSTORE_ERROR, "Keystore error: " + e,
				"Try again; if it keeps failing, delete the sign token and create a new one");
	}

	/**
	 * point is DYCrypto's uncompressed P-256 point: 0x04, then X and Y of equal length.
	 */
	private static PublicKey toPublicKey(byte[] point) throws GeneralSecurityException
	{
		int size = (point.length - 1) / 2;
		ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + size)),
				new BigInteger(1, Arrays.copyOfRange(point, 1 + size, point.length)));
		AlgorithmParameters curve = AlgorithmParameters.getInstance("EC");
		curve.init(new ECGenParameterSpec("secp256r1"));
		return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, curve.getParameterSpec(ECParameterSpec.class)));
	}
}
