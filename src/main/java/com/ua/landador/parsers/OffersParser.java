/*
 * Parses the price rows of a model into Offer objects, one per element of data.PriceRows, in
 * order. Most fields are required, so one incomplete row makes the whole response fail with
 * PriceParseException. Optional fields take fallbacks, and relative image paths are made absolute
 * with the server domain.
 */
package com.ua.landador.parsers;

import android.content.Context;
import android.text.Html;

import com.ua.landador.Debug;
import com.ua.landador.Settings;
import com.ua.landador.exceptions.PriceParseException;
import com.ua.landador.models.Offer;
import com.ua.landador.network.NetworkManager;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersParser extends BaseParser<List<Offer>>{

	public OffersParser(Context context) {
		super(context);
	}

	@Override
	public List<Offer> parse(JSONObject object, NetworkManager.RequestEntry<List<Offer>> requestEntry) throws PriceParseException {

		List<Offer> offers = new Vector<Offer>();

		try{

			// Read before the result check, so a missing "data" fails even when result is false.
			JSONObject dataObj = object.getJSONObject("data");

			// A false flag returns an empty list; an absent flag counts as success.
			boolean result = object.optBoolean("result", true);

			// Get data objects
			if(!result){
				// TODO Парсить ошибки, если понадобится
			}else{
				JSONArray array = dataObj.getJSONArray("PriceRows");

				// Parse each offer
				for(int i = 0; i < array.length(); i++){
					Offer offer = new Offer();

					JSONObject obj = array.getJSONObject(i);

					offer.id = obj.getInt("PriceLineID");

					offer.storeId = obj.getInt("FirmId");
					// Converted through toString so the rating parses whether the server sends a
					// number or a string, e.g. 4.5 or "4.5" both give 4.5f.
					offer.storeRating = Float.parseFloat(obj.get("FirmRating").toString());
					offer.storeCommentCount = obj.getInt("FirmCommentCount");
					offer.cost = obj.getInt("PriceCash");
					offer.storeName = obj.getString("FirmName");
					offer.text = obj.getString("PriceLineText");
					offer.storePhone = obj.getString("Phones");
					// fromHtml removes markup and decodes entities, so the address and district
					// are stored as plain text.
					offer.storeAddress = Html.fromHtml(obj.getString("Adress")).toString();
					offer.storeDistrict = Html.fromHtml(obj.getString("District")).toString();
					offer.storeUrl = obj.getString("FirmUrl");
					offer.storeMapUrl = obj.optString("MapUrl");
					offer.isOnline = obj.optBoolean("IsOnline", false);
					offer.presents = obj.optString("Presents");
					// Guarantee defaults to 0 when absent.
					offer.warranty = obj.optInt("Guarantee", 0);

					offer.delivery = obj.optString("Delivery");
					offer.deliveryText = obj.optString("DeliveryText");
					offer.workTime = obj.optString("JobTime");

					offer.costNonCash = obj.getInt("PriceNoneCash");

					// URL offer изображения
					offer.offerImgUrl = obj.optString("PriceLineImg", null);
					// Absent means no image and the field stays null; a path such as "/img/a.jpg"
					// becomes SERVER_DOMAIN followed by that path.
					if(offer.offerImgUrl != null){
						offer.offerImgUrl = Settings.SERVER_DOMAIN + offer.offerImgUrl;
					}
					
					// URL store изображения
					String logoSmall = obj.optString("FirmLogo", null);
					// storeImgUrl is left unset when FirmLogo is absent.
					if(logoSmall != null){
						offer.storeImgUrl = Settings.SERVER_DOMAIN + logoSmall;
					}
					
					// URL модели в магазине
					offer.modelUrl = obj.getString("ModelUrlOnFirmSite");

					// Add offer
					offers.add(offer);
				}
			}

			// Return result
			return offers;
		}catch(JSONException e){
			Debug.logE(TAG, "OffersParser exception: ", e);
			throw new PriceParseException(context, object);
		}
	}
}
