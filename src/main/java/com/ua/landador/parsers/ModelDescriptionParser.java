package com.ua.landador.parsers;

import android.content.Context;

import com.ua.landador.Debug;
import com.ua.landador.exceptions.PriceParseException;
import com.ua.landador.models.Model;
import com.ua.landador.network.NetworkManager;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the full description of a model that the caller passed as the request tag and returns that
 * same object. Each block array in data.Description.blocks becomes one group of caption/value
 * entries. The group is named by the Captions string at the same index. A false result flag or any
 * malformed part becomes a PriceParseException.
 */
public class ModelDescriptionParser extends BaseParser<Model>{

	public ModelDescriptionParser(Context context) {
		super(context);
	}

	@Override
	public Model parse(JSONObject object, NetworkManager.RequestEntry<Model> requestEntry) throws PriceParseException {
		
		// The tag must be a Model; otherwise the cast throws ClassCastException, which is not
		// converted.
		Model model = (Model) requestEntry.tag;

		try{

			// An absent result flag counts as success.
			boolean result = object.optBoolean("result", true);

			// Check result flag
			if(!result){
				Debug.logW(TAG, "result is false");
				// Thrown so that the catch below reports it the same way as a malformed response.
				throw new JSONException("result == false");
			}

			JSONObject dataObject = object.getJSONObject("data");
			JSONObject descrObject = dataObject.getJSONObject("Description");

			// Parse captions
			JSONArray groups = descrObject.getJSONArray("Captions");
			JSONArray blocks = descrObject.getJSONArray("blocks");

			// Captions and blocks are matched by index: with 2 blocks but 1 caption,
			// groups.getString(1) throws on the second pass, and fullDescription stays untouched
			// because it is only assigned after the loop.
			List<Model.FullDescriptionEntry> entryList = new Vector<Model.FullDescriptionEntry>(groups.length());

			// For each "group"
			for(int i = 0; i < blocks.length(); i++){
				Model.FullDescriptionEntry descrEntry = new Model.FullDescriptionEntry();

				// Get group entries array
				JSONArray entries = blocks.getJSONArray(i);

				for(int k = 0; k < entries.length(); k++){
					JSONObject entryObj = entries.getJSONObject(k);

					String caption = entryObj.getString("Caption");
					String value = entryObj.getString("Value");

					// Add description entry
					Model.DescriptionEntry entry = new Model.DescriptionEntry(caption, value);
					descrEntry.entries.add(entry);
				}

				// Set description entry group
				// And add it to describsion list
				descrEntry.group = groups.getString(i);
				entryList.add(descrEntry);
			}

			model.fullDescription = entryList;

			return model;
		}catch(JSONException e){
			Debug.logE(TAG, "ModelDescriptionParser exception: ", e);
			throw new PriceParseException(context, object);
		}
	}
}
