package com.evderex.mobile.tokens.sign;

import com.evderex.mobile.DYStatus;

public final class DYSignTokenFactory
{
	public interface DYInitTokenListener
	{
		/**
		 * token is null unless status.code is 0.
		 */
		void completed(DYStatus status, IDYSignToken token);
	}

	private DYSignTokenFactory()
	{
	}
}
