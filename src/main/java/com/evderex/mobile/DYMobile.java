package com.evderex.mobile;

import android.content.Context;

import java.util.Map;

/**
 * The library's entry point. init keeps the host's context and the parameters it was started
 * with, for the library's parts to read; destroy forgets them.
 */
public final class DYMobile
{
	/**
	 * What init was given, as given.
	 */
	public static final class DYInitParams
	{
		public final Context context;
		public final String cotServerUrl;
		/**
		 * May be null. DYCrypto reads "USER_AUTH_DURATION" (an Integer, in seconds) from it.
		 */
		public final Map<String, Object> initParams;
		public final String cotDomain;
		/**
		 * Kept as given; nothing in this library reads it.
		 */
		public final Object extra;

		DYInitParams(Context context, String cotServerUrl, Map<String, Object> initParams, String cotDomain, Object extra)
		{
			this.context = context;
			this.cotServerUrl = cotServerUrl;
			this.initParams = initParams;
			this.cotDomain = cotDomain;
			this.extra = extra;
		}
	}

	private static final DYMobile instance = new DYMobile();

	private volatile DYInitParams params;

	private DYMobile()
	{
	}

	public static DYMobile getInstance()
	{
		return instance;
	}

	public void init(Context context, String cotServerUrl, Map<String, Object> initParams, String cotDomain, Object extra)
	{
		params = new DYInitParams(context, cotServerUrl, initParams, cotDomain, extra);
	}

	public void destroy()
	{
		params = null;
	}

	/**
	 * Null before init and after destroy.
	 */
	public DYInitParams getDYInitParams()
	{
		return params;
	}
}
