/*
 * Failure for a reply that parsed as JSON but could not be turned into model objects; it exposes
 * that JSONObject and always reports the same fixed message.
 */
package com.ua.landador.exceptions;

import android.content.Context;

import org.json.JSONObject;

public class PriceParseException extends PriceException
{

	public JSONObject jsonObject;
	
	public PriceParseException(Context context, JSONObject jsonObject)
	{
		super(context);
		this.jsonObject = jsonObject;
	}

	@Override
	public String getMessage()
	{
		return "JSON could not be parsed";
	}
}
