/*
 * Parses a search response into found categories and found models, plus optional paging. Both
 * lists are created before parsing, so the returned entry never has null lists. A false result
 * flag or a non-object "data" value returns them empty. FoundedCats and FoundedModels are each
 * optional and parsed with the BaseParser helpers. A JSONException becomes PriceParseException.
 */
package com.ua.landador.parsers;

import android.content.Context;

import com.ua.landador.Debug;
import com.ua.landador.exceptions.PriceParseException;
import com.ua.landador.models.Category;
import com.ua.landador.models.Model;
import com.ua.landador.models.SearchModelsEntry;
import com.ua.landador.network.NetworkManager;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchModelsParser extends BaseParser<SearchModelsEntry>{

	public SearchModelsParser(Context context) {
		super(context);
	}

	@Override
	public SearchModelsEntry parse(JSONObject object, NetworkManager.RequestEntry<SearchModelsEntry> requestEntry) throws PriceParseException {

		SearchModelsEntry result = new SearchModelsEntry();
		List<Model> models = new Vector<Model>();

		result.categories = new Vector<Category>();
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

					// Получение категорий
					JSONArray array = dataObj.optJSONArray("FoundedCats");
					// A missing array leaves the categories list empty; each element must satisfy
					// parseCategory.
					if(array != null){
						for(int i = 0; i < array.length(); i++){
							JSONObject obj = array.getJSONObject(i);
							Category cat = parseCategory(obj);
							result.categories.add(cat);
						}
					}

					// Получение моделей
					array = dataObj.optJSONArray("FoundedModels");

					if(array != null){

						// Parse each model
						for(int i = 0; i < array.length(); i++){
							JSONObject obj = array.getJSONObject(i);
							Model model = parseModel(obj);
							models.add(model);
						}
					}

					// Paging comes from the top-level object; NextPage falls back to -1, but
					// CurPage and Pages are required once pages is present.
					JSONObject pages = object.optJSONObject("pages");
					if(pages != null){
						result.currentPage = pages.getInt("CurPage");
						result.pages = pages.getInt("Pages");
						result.nextPage = pages.optInt("NextPage", -1);
						result.hasPages = true;
						Debug.logD(TAG, "Has pages!");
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
