/*
 * Base for parsers that turn a server JSON response into a typed result, with the context kept so
 * that subclasses can build a PriceParseException. It also holds static helpers that read one
 * category or one model object, and the list parsers call these for each array element. Missing
 * required keys raise JSONException, which subclasses convert.
 */
package com.ua.landador.parsers;

import android.content.Context;

import com.ua.landador.exceptions.PriceParseException;
import com.ua.landador.models.Category;
import com.ua.landador.models.Model;
import com.ua.landador.network.NetworkManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseParser<T> {

	protected final String TAG = "Parser";

	protected Context context;

	public abstract T parse(JSONObject object, NetworkManager.RequestEntry<T> requestEntry) throws PriceParseException;

	public BaseParser(Context context){
		this.context = context;
	}

	/**
	 * The id arrives as a string and is parsed to int, so a non-numeric id throws
	 * NumberFormatException, which the parsers' JSONException handlers do not catch. description
	 * falls back to "" and imgUrl to the empty string when absent.
	 */
	public static Category parseCategory(JSONObject obj) throws JSONException{
		Category c = new Category();
		c.id = Integer.parseInt(obj.getString("id"));
		c.name = obj.getString("name");
		c.description = obj.optString("CatsDescription", "");
		c.imgUrl = obj.optString("CatPictureUrl");
		return c;
	}

	/**
	 * Every field except ShortDescription is required; rating and commentCount are read as strings
	 * and parsed, so "4.5" gives 4.5f.
	 */
	public static Model parseModel(JSONObject obj) throws JSONException{
		Model model = new Model();

		model.id = obj.getInt("ModelId");
		model.name = obj.getString("Title");
		model.imgUrl = obj.getString("PictureUrl");
		model.imgBigUrl = obj.getString("BigPictureUrl");
		model.minPrice = obj.getInt("MinPrice");
		model.maxPrice = obj.getInt("MaxPrice");
		model.rating = Float.parseFloat(obj.getString("ModelRating"));
		model.categoryId = obj.getInt("CategoryId");
		model.categoryName = obj.getString("CategoryName");
		model.offerCount = obj.getInt("NumberOfProposition");
		model.commentCount = Integer.valueOf(obj.getString("FeedbackNum"));
		model.producer = obj.getString("Vendor");

		// Get shortDescription object
		JSONArray descrObj = obj.optJSONArray("ShortDescription");
		// ShortDescription is optional; when present, each element must have both Key and Value,
		// and they are appended in array order.
		if(descrObj != null){
			// Parse short description
			for(int i = 0; i < descrObj.length(); i++){
				JSONObject paramObj = descrObj.getJSONObject(i);

				String paramKey = paramObj.getString("Key");
				String paramValue = paramObj.getString("Value");

				model.shortDescription.add(new Model.DescriptionEntry(paramKey, paramValue));
			}
		}

		return model;
	}
}
