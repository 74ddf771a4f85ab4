/*
 * Plain data holder for one catalogue category as filled by CategoriesParser; toString shows only
 * the id, name and model count for logging.
 */
package com.ua.landador.models;

public class Category
{
	public int id;
	public String name;
	public String description;
	public String imgUrl;
	public int modelCount;
	public int subCategoryCount;
	
	@Override
	public String toString()
	{
		return "Category [id=" + id + ", name=" + name + ", modelCount=" + modelCount + "]";
	}
}
