/*
 * Checked throwable for failures of price-server requests; it keeps the Android Context that was
 * current when it was raised.
 */
package com.ua.landador.exceptions;

import android.content.Context;

public class PriceException extends Throwable
{
	protected Context context;

	public PriceException(Context context)
	{
		super();
		this.context = context;
	}

	
}
