/*
 * Search result page, which adds to the paged model list the categories the server returned with
 * it.
 */
package com.ua.landador.models;

import java.util.List;

public class SearchModelsEntry extends ModelListEntry
{
	public List<Category> categories;
}
