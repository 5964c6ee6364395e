/*
 * Six static pass-through methods, one plain and one Throwable overload per level, add nothing to
 * the message.
 */
package com.evderex.mobile.utils;

import android.util.Log;

/**
 * The library's log front: every call goes to android.util.Log under the caller's tag.
 */
public final class DYLog
{
	public static void d(String tag, String message)
	{
		Log.d(tag, message);
	}

	public static void d(String tag, String message, Throwable error)
	{
		Log.d(tag, message, error);
	}

	public static void w(String tag, String message)
	{
		Log.w(tag, message);
	}

	public static void w(String tag, String message, Throwable error)
	{
		Log.w(tag, message, error);
	}

	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}

	/**
	 * DYSign calls this when a keystore call throws, so the failure itself reaches the log.
	 */
	public static void e(String tag, String message, Throwable error)
	{
		Log.e(tag, message, error);
	}
}
