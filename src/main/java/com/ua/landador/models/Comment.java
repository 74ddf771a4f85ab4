/*
 * Data holder for a user review: the author's id and name plus a map of named text values, which
 * toString leaves out.
 */
package com.ua.landador.models;

import java.util.Map;

public class Comment
{
	public int authorId;
	public String author;
	public Map<String, String> params;
	
	@Override
	public String toString()
	{
		return "Comment [authorId=" + authorId + ", author=" + author + "]";
	}
}
