package com.ua.landador.analytics;

import com.talvodor.sdk.tracking.BMT;
import com.talvodor.sdk.tracking.Event;

public class BMTTracker
{
	/**
	 * Informs analytics services what vendor of application was installed
	 *
	 * BMT: Event, type=install, place=vendor
	 */
	public static void trackVendor()
	{
		Event event = new Event();
		event.setType(Event.Type.INSTALL);
		event.setPlace("comfy");
		BMT.track(event);
	}

	/**
	 * Informs analytics services that user want to search some model
	 *
	 * "BMT: Event, type=search, place=keyword, title=search string, attribute1-3 = other keywords"
	 *
	 * @param searchString - string from user
	 */
	public static void trackSearch(String searchString)
	{
		// -1 keeps empty strings, so a search of spaces still has a first keyword.
		String[] keywords = searchString.split(" ", -1);
		String keyword0 = "";
		String keyword1 = "";
		String keyword2 = "";
		String keyword3 = "";

		keyword0 = keywords[0];
		if(keywords.length > 1)
		{
			keyword1 = keywords[1];
		}
		if(keywords.length > 2)
		{
			keyword2 = keywords[2];
		}
		if(keywords.length > 3)
		{
			keyword3 = keywords[3];
		}
		Event event = new Event();
		event.setType(Event.Type.SEARCH);
		event.setPlace(keyword0);
		event.setTitle(searchString);
		event.setCustomAttribute1(keyword1);
		event.setCustomAttribute2(keyword2);
		event.setCustomAttribute3(keyword3);
		BMT.track(event);
	}

	/**
	 * User ask to search some models by given string and get count of models
	 *
	 * BMT: Event(type=viewelement, place=keyword, value=count)
	 */
	public static void trackSearchResult(String searchString, int modelCount)
	{
		String keyword0 = searchString.split(" ", -1)[0];
		Event event = new Event();
		event.setType(Event.Type.VIEWELEMENT);
		event.setPlace(keyword0);
		event.setValue(modelCount);
		BMT.track(event);
	}

	/**
	 * Informs analytics services that user visit some category
	 *
	 * "BMT: Event, type=LOADPAGE, place=cat.header"
	 *
	 * @param categoryName - category's name which user visited
	 */
	public static void trackCategoryVisit(String categoryName)
	{
		Event event = new Event();
		event.setType(Event.Type.LOADPAGE);
		event.setPlace(categoryName);
		BMT.track(event);
	}

	/**
	 * Informs analytics services that user click on model (i.e. watch it's offers)
	 *
	 * "BMT: Event, type=CLICK, place=modelTitle, value=pos"
	 *
	 * @param modelTitle - model title that user watched
	 * @param position - model position in list (starts from 0)
	 */
	public static void trackModelClick(String modelTitle, int position)
	{
		Event event = new Event();
		event.setType(Event.Type.CLICK);
		event.setPlace(modelTitle);
		event.setValue(position + 1);
		BMT.track(event);
	}


	/**
	 * Informs analytics services that model info was downloaded and shown to user
	 *
	 * "BMT: Event(type=loadpage, place=modelTitle, attribute1=fromResource)"
	 *
	 * @param modelTitle - model title that user watched
	 * @param fromResource - can be {@link Analytics#FROM_RESOURCE_SEARCH} (Opened from search result list) or {@link Analytics#FROM_RESOURCE_CATALOGUE} (Opened from category catalogue)
	 */
	public static void trackModelView(String modelTitle, String fromResource)
	{
		Event event = new Event();
		event.setType(Event.Type.LOADPAGE);
		event.setPlace(modelTitle);
		event.setCustomAttribute1(fromResource);
		BMT.track(event);
	}

	/**
	 * User clicked on "Go to site" or "Call" button for some offer
	 *
	 * "BMT: Event(type=CLICK, place=OutClick visit_site shopTitle)"
	 *
	 * @param shopTitle Name of offer's seller
	 * @param fromResource from what source model was opened (from search list or catalogue etc.)
	 */
	public static void trackOutClick(String shopTitle, String fromResource)
	{
		Event event = new Event();
		event.setType(Event.Type.CLICK);
		event.setPlace("OutClick visit_site "+shopTitle);
		event.setCustomAttribute1(fromResource);
		BMT.track(event);
	}
}
