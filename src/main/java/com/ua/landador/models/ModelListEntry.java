/*
 * One page of a model list with its paging numbers; hasPages stays false unless whoever fills the
 * entry sets it.
 */
package com.ua.landador.models;

import java.util.List;

public class ModelListEntry
{
	public List<Model> models;
	public int currentPage;
	public int prevPage;
	public int nextPage;
	public int pages;
	public boolean hasPages = false;
}
