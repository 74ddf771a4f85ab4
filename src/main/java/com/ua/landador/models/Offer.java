/*
 * One store's offer for a model: store contact and location details, delivery and gift text, two
 * price figures, warranty and store rating. storeLocation uses Android's Location type, and
 * toString shows only the id, store and cost for logging.
 */
package com.ua.landador.models;

import android.location.Location;

public class Offer
{
	public int id;
	public int storeId;
	public String storeName;
	public String storeUrl;
	public String storePhone;
	public String storeAddress;
	public String storeDistrict;
	public Location storeLocation;
	public String storeMapUrl;
	public String storeImgUrl;
	public boolean isOnline;
	public String modelUrl;
	public String text;
	public String delivery;
	public String deliveryText;
	public String presents;
	public float cost;
	public float costNonCash;
	public float storeRating;
	public int warranty;
	public int storeCommentCount;
	public String workTime;
	public String offerImgUrl;
	
	@Override
	public String toString()
	{
		return "Offer [id=" + id + ", storeId=" + storeId + ", storeName=" + storeName + ", cost=" + cost + "]";
	}
}
