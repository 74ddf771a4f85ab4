/*
 * Parses the category list response: each element of the required "data" array becomes a Category
 * via parseCategory, in array order. An empty array gives an empty list. A JSONException anywhere
 * discards the partial list and is rethrown as PriceParseException.
 */
package com.ua.landador.parsers;

import android.content.Context;

import com.ua.landador.Debug;
import com.ua.landador.exceptions.PriceParseException;
import com.ua.landador.models.Category;
import com.ua.landador.network.NetworkManager;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesParser extends BaseParser<List<Category>>{

	public CategoriesParser(Context context) {
		super(context);
	}

	@Override
	public List<Category> parse(JSONObject dataObject, NetworkManager.RequestEntry<List<Category>> requestEntry) throws PriceParseException{

		// The list is filled in place and only returned if every element parses.
		List<Category> categories = new Vector<Category>();
		Debug.logD(TAG, "Parsing: " + dataObject);

		try{
			// Get data array
			JSONArray array = dataObject.getJSONArray("data");

			// Parse each category
			for(int i = 0; i < array.length(); i++){
				JSONObject obj = array.getJSONObject(i);
				Category c = parseCategory(obj);
				categories.add(c);
			}

			// Return result
			return categories;
		}catch(JSONException e){
			Debug.logE(TAG, "CategoriesParser exception: ", e);
			throw new PriceParseException(context, dataObject);
		}
	}
}
