package com.ua.landador.analytics;

public class Analytics
{
    public static final String FROM_RESOURCE_SEARCH = "search";

    public static final String FROM_RESOURCE_CATALOGUE = "catalogue";

    /**
     * Informs analytics services what vendor of application was installed
     */
    public static void trackVendor()
    {
        BMTTracker.trackVendor();
        Flurry.trackVendor();
    }

    /**
     * Informs analytics services that user want to search some model
     *
     * @param searchString - string from user
     */
    public static void trackSearch(String searchString)
    {
        BMTTracker.trackSearch(searchString);
        Flurry.trackSearch(searchString);
    }

    /**
     * User ask to search some models by given string and get count of models
     *
     * @param searchString
     * @param modelCount
     */
    public static void trackSearchResult(String searchString, int modelCount)
    {
        BMTTracker.trackSearchResult(searchString, modelCount);
        Flurry.trackSearchResult(searchString, modelCount);
    }


    /**
     * Informs analytics services that user visit some category
     *
     * @param categoryName - category's name that user visited
     */
    public static void trackCategoryVisit(String categoryName)
    {
        BMTTracker.trackCategoryVisit(categoryName);
        Flurry.trackCategoryVisit(categoryName);
    }


    /**
     * Informs analytics services that user click on model (i.e. watch it's offers)
     *
     * @param modelTitle - model title that user watched
     * @param position   - model position in list (starts from 0)
     */
    public static void trackModelClick(String modelTitle, int position)
    {
        BMTTracker.trackModelClick(modelTitle, position);
        Flurry.trackModelClick(modelTitle, position);
    }


    /**
     * Informs analytics services that model info was downloaded and shown to user
     *
     * @param modelTitle   - model title that user watched
     * @param fromResource - can be {@link #FROM_RESOURCE_SEARCH} (Opened from search result list) or {@link #FROM_RESOURCE_CATALOGUE} (Opened from category catalogue)
     */
    public static void trackModelView(String modelTitle, String fromResource)
    {
        BMTTracker.trackModelView(modelTitle, fromResource);
        Flurry.trackModelView(modelTitle, fromResource);
    }

    /**
     * User clicked on "Go to site" or "Call" button for some offer
     *
     * @param shopTitle    Name of offer's seller
     * @param fromResource from what source model was opened (from search list or catalogue etc.)
     */
    public static void trackOutClick(String shopTitle, String fromResource)
    {
        BMTTracker.trackOutClick(shopTitle, fromResource);
        Flurry.trackOutClick(shopTitle, fromResource);
    }
}
