/*
 * Product model as shown in lists and detail screens: identity, category, images, rating, counts,
 * price range, offers and two kinds of description. shortDescription starts as an empty list,
 * while fullDescription and offers start null until something fills them.
 */
package com.ua.landador.models;

import java.util.List;
import java.util.Vector;

public class Model
{
	public int id;
	public String name;
	public String producer;
	public int categoryId;
	public String categoryName;
	public String imgUrl;
	public String imgBigUrl;
	public float rating;
	public int commentCount;
	public int offerCount;
	public List<DescriptionEntry> shortDescription = new Vector<DescriptionEntry>();
	public List<FullDescriptionEntry> fullDescription;
	public float minPrice;
	public float maxPrice;
	public List<Offer> offers;

	/**
	 * One named characteristic, a key and its value.
	 */
	public static class DescriptionEntry
	{
		public String key;
		public String value;

		public DescriptionEntry(String paramsKey, String paramsValue)
		{
			this.key = paramsKey;
			this.value = paramsValue;
		}

		public DescriptionEntry()
		{
		}
	}

	/**
	 * A named group of description entries; its list starts empty, so entries can be added without
	 * a null check.
	 */
	public static class FullDescriptionEntry
	{
		public String group;
		public List<DescriptionEntry> entries = new Vector<DescriptionEntry>();
	}

	@Override
	public String toString()
	{
		return "Model [id=" + id + ", name=" + name + ", categoryName=" + categoryName + "]";
	}

}
