package com.ua.landador.analytics;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Flurry
{

    /**
     * Informs analytics services what vendor of application was installed
     *
     */
    public static void trackVendor()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Vendor", "comfy");

        FlurryAgent.logEvent("Install", params);
    }

    /**
     * Informs analytics services that user want to search some model
     *
     * @param searchString - string from user
     */
    public static void trackSearch(String searchString)
    {
        Map<String, String> params = new HashMap<String, String>();
        String[] keywords = searchString.split(" ");
        for(int i = 0; i < keywords.length; ++i)
        {
            params.put("Keyword" + i, keywords[i]);
        }
        FlurryAgent.logEvent("Search", params);
    }

    /**
     * User ask to search some models by given string and get count of models
     *
     * @param searchString
     * @param modelCount
     */
    public static void trackSearchResult(String searchString, int modelCount)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Count", String.valueOf(modelCount));
        FlurryAgent.logEvent("Search Result", params);
    }

    /**
     * Informs analytics services that user visit some category
     *
     * @param categoryName - category's name which user visited
     */
    public static void trackCategoryVisit(String categoryName)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Category", categoryName);
        FlurryAgent.logEvent("Visit Category", params);
    }

    /**
     * Informs analytics services that user click on model (i.e. watch it's offers)
     *
     * @param modelTitle - model title that user watched
     * @param position - model position in list (starts from 0)
     */
    public static void trackModelClick(String modelTitle, int position)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Title", modelTitle);
        params.put("Position", String.valueOf(position));
        FlurryAgent.logEvent("Model Click", params);
    }


    /**
     * Informs analytics services that model info was downloaded and shown to user
     *
     * @param modelTitle - model title that user watched
     * @param fromResource - can be {@link Analytics#FROM_RESOURCE_SEARCH} (Opened from search result list) or {@link Analytics#FROM_RESOURCE_CATALOGUE} (Opened from category catalogue)
     */
    public static void trackModelView(String modelTitle, String fromResource)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Title", modelTitle);
        params.put("From Resource", fromResource);
        FlurryAgent.logEvent("Model View", params);
    }

    public static void trackOutClick(String shopTitle, String fromResource)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Shot Title", shopTitle);
        params.put("From Resource", fromResource);
        FlurryAgent.logEvent("Out Click", params);
    }
}
