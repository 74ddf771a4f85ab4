package com.ua.landador.parsers;

import android.content.Context;

import com.ua.landador.Debug;
import com.ua.landador.exceptions.PriceParseException;
import com.ua.landador.models.Model;
import com.ua.landador.models.ModelListEntry;
import com.ua.landador.network.NetworkManager;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a model list response into a ModelListEntry whose models list is created first, so it is
 * never null. A false result flag or a non-object "data" value yields that empty entry. Otherwise,
 * models come from the optional data.FoundedModels array, and paging comes from a top-level
 * "pages" object.
 */
public class ModelsParser extends BaseParser<ModelListEntry>{

	public ModelsParser(Context context) {
		super(context);
	}

	@Override
	public ModelListEntry parse(JSONObject object, NetworkManager.RequestEntry<ModelListEntry> requestEntry) throws PriceParseException {

		ModelListEntry result = new ModelListEntry();
		List<Model> models = new Vector<Model>();

		result.models = models;

		Debug.logD(TAG, "Parsing: " + object);

		try{

			// An absent flag counts as success; false returns the empty entry rather than
			// throwing.
			boolean isResultCorrect = object.optBoolean("result", true);

			// Check result flag
			if(!isResultCorrect){
				Debug.logE(TAG, "Result is false!");
				// TODO Вернуть хоть какую-нибудь вменяемую ошибку
			}else{
				// get throws JSONException when "data" is missing, so only a present but
				// non-object value takes the empty branch.
				Object dataObj_ = object.get("data");
				if(dataObj_ == null || !(dataObj_ instanceof JSONObject)){
					// TODO ошибка
				}else{
					JSONObject dataObj = (JSONObject) dataObj_;

					JSONArray array = dataObj.optJSONArray("FoundedModels");

					if(array != null){
						// Parse each model
						for(int i = 0; i < array.length(); i++){
							JSONObject obj = array.getJSONObject(i);
							Model model = parseModel(obj);
							models.add(model);
						}
					}

					// pages is read from the top-level object, not from data; when it is absent,
					// hasPages keeps its default.
					JSONObject pages = object.optJSONObject("pages");
					if(pages != null){
						Debug.logD(TAG, "got pages!");
						
						result.currentPage = pages.getInt("CurPage");
						result.pages = pages.getInt("Pages");
						// NextPage is optional and -1 marks that none was sent, while CurPage and
						// Pages are required once pages exists.
						result.nextPage = pages.optInt("NextPage", -1);
						result.hasPages = true;
					}
				}
			}

			// Return result
			return result;
		}catch(JSONException e){
			Debug.logE(TAG, "ModelsParser exception: ", e);
			throw new PriceParseException(context, object);
		}
	}
}
