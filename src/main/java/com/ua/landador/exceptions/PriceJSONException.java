/*
 * Raised by DefaultRequestTask.tryParse when a server reply is not valid JSON; it keeps the raw
 * response text next to the inherited Context.
 */
package com.ua.landador.exceptions;

import android.content.Context;

public class PriceJSONException extends PriceException
{

	protected String response;

	public PriceJSONException(Context context, String response)
	{
		super(context);
		this.response = response;
	}

}
