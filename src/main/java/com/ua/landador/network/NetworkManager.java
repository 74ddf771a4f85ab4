/*
 * Builds URLs for the price server's JSON endpoints, pairs each with the parser for its reply and
 * starts a DefaultRequestTask that reports back through the caller's callback. Every request
 * method returns the started task so callers can cancel it. One lazily created HTTP client with a
 * thread-safe connection pool is shared by all tasks through static state, as are the Context and
 * ConnectivityManager set by the constructor. The constructor must run before checkNetworkStatus
 * or any request, and init must run before requestImageDownload because it creates the photo
 * thread.
 */
package com.ua.landador.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.ua.landador.Debug;
import com.ua.landador.Settings;
import com.ua.landador.Utils;
import com.ua.landador.models.Category;
import com.ua.landador.models.Model;
import com.ua.landador.models.ModelListEntry;
import com.ua.landador.models.Offer;
import com.ua.landador.models.SearchModelsEntry;
import com.ua.landador.parsers.BaseParser;
import com.ua.landador.parsers.CategoriesParser;
import com.ua.landador.parsers.ModelDescriptionParser;
import com.ua.landador.parsers.ModelsParser;
import com.ua.landador.parsers.OffersParser;
import com.ua.landador.parsers.SearchModelsParser;

import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NetworkManager
{
	public static final String TAG = "NetworkManager";
	/**
	 * Every endpoint is this prefix plus an inp action name; the %d and %s placeholders are filled
	 * with String.format by the request methods.
	 */
	public static final String SERVER_URL = Settings.SERVER_DOMAIN + "/?action=json_request&inp=";
	public static final String SERVER_GET_TOP_CATEGORIES = SERVER_URL + "top30Cats";
	public static final String SERVER_GET_SUBCATEGORIES = SERVER_URL + "getCategories&id=%d";
	public static final String SERVER_GET_CATEGORIES = SERVER_URL + "getCategories";
	public static final String SERVER_GET_MODELS = SERVER_URL + "getCatsModels&id=%d";
	public static final String SERVER_GET_COMMENTS = SERVER_URL + "getModelComments&id=%d";
	public static final String SERVER_GET_HOMEPAGE_MODELS = SERVER_URL + "top50models";
	public static final String SERVER_GET_DESCRIPTION = SERVER_URL + "getModelDescription&id=%d&catid=%d";
	public static final String SERVER_GET_OFFERS = SERVER_URL + "getModelPrices&id=%d";
	public static final String SERVER_SEARCH = SERVER_URL + "search&query=%s";
	/**
	 * Format order is the query first, then the category id: query tv with id 7 gives
	 * ...search&query=tv&search_filter_by_cid=1&search_cid=7.
	 */
	public static final String SERVER_CATEGORY_SEARCH = SERVER_SEARCH +
												        "&search_filter_by_cid=1" +
												        "&search_cid=%d";

	
	/**
	 * Static, so request methods and tasks share one Context; each new NetworkManager replaces it
	 * for all of them.
	 */
	private static Context context;
	private final Handler localHandler;
	
	private RequestUrlPhotosThread photoDownloadThread;
	
	static ConnectivityManager connectivityManager;

	/**
	 * Created on first use by getHttpClient and then reused by every DefaultRequestTask.
	 */
	static AbstractHttpClient httpClient;
	/**
	 * Read by DefaultRequestTask after each request to close connections idle for more than 10
	 * seconds.
	 */
	public static final long IDLE_CONNECTION_MS = 10000;

	public NetworkManager(Context context)
	{
		NetworkManager.context = context;
		localHandler = new Handler();

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Returns true as soon as Wi-Fi is connected or connecting and only then checks the mobile
	 * network; false when neither is up.
	 */
	public static boolean checkNetworkStatus()
	{
		NetworkInfo infoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(infoWifi != null && infoWifi.isConnectedOrConnecting())
			return true;
		// devices without telephony report no mobile network info
		NetworkInfo infoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return infoMobile != null && infoMobile.isConnectedOrConnecting();
	}

	public void init()
	{
		photoDownloadThread = new RequestUrlPhotosThread(localHandler);
		photoDownloadThread.start();
	}
	
	/**
	 * Stale checking is off, so pooled connections are not probed before reuse; getHttpClient and
	 * DefaultRequestTask close expired and idle connections instead.
	 */
	private static final HttpParams createHttpParams()
    {
		final HttpParams params = new BasicHttpParams();

		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Connection and socket timeout of 60 seconds.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		return params;
	}
	
	@SuppressWarnings("deprecation")
	public static AbstractHttpClient getHttpClient()
	{
		// Created once with no locking; only the plain http scheme on port 80 is registered.
		if(httpClient == null)
		{
			Debug.logW(TAG, "No free HttpClients, opening new one");
			final SchemeRegistry supportedSchemes = new SchemeRegistry();
			final SocketFactory sf = PlainSocketFactory.getSocketFactory();
			supportedSchemes.register(new Scheme("http", sf, 80));
			
			final HttpParams httpParams = createHttpParams();
            // The total pool size of 3 is below the per-route limit of 5, so at most 3 connections
            // are open at once even to a single host.
            ConnManagerParams.setMaxTotalConnections(httpParams, 3);
            
            ConnPerRoute connPerRoute = new ConnPerRoute()
            {
				@Override
				public int getMaxForRoute (final HttpRoute route)
				{
					return 5;
				}
			};
            
            ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);
            final ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
			
            httpClient = new DefaultHttpClient(ccm, httpParams);
		}

		// Expired pooled connections are closed on every call, not only when the client is
		// created.
		httpClient.getConnectionManager().closeExpiredConnections();
		
		return httpClient;
	}

    /**
     * Receives the finished ResultEntry on the main thread from DefaultRequestTask.onPostExecute.
     */
    public interface OperationCallback<T>
    {
        public void callback(ResultEntry<T> result);
    }

	/**
	 * Carries either the parsed item or the Throwable that stopped the request, plus the request's
	 * tag copied by DefaultRequestTask.
	 */
	public static class ResultEntry<T>
	{
		public T item;
		public Throwable exception;
		public Object tag;

		public ResultEntry(T item)
		{
			this.item = item;
		}

		public ResultEntry(Throwable e)
		{
			this.exception = e;
		}

		public ResultEntry()
		{
		}
	}
	
	/**
	 * Describes one request: the URL without the server postfix, the parser for its JSON, the
	 * callback for the result and an optional tag passed through to the result.
	 */
	public static class RequestEntry<T>
    {
		public String url;
		public OperationCallback<T> callback;
		public BaseParser<T> parser;
		public Handler handler;
		public Object tag;
	}
	
	public DefaultRequestTask<List<Category>> requestCategories(OperationCallback<List<Category>> callback)
	{
		RequestEntry<List<Category>> request = new RequestEntry<List<Category>>();
		request.url = SERVER_GET_CATEGORIES;
		request.callback = callback;
		request.parser = new CategoriesParser(context);
		DefaultRequestTask<List<Category>> task = new DefaultRequestTask<List<Category>>(context, request);
		task.execute();
		return task;
	}
	
	/**
	 * Uses the same parser as requestCategories; only the endpoint differs.
	 */
	public DefaultRequestTask<List<Category>> requestTopCategories(OperationCallback<List<Category>> callback)
	{
		RequestEntry<List<Category>> request = new RequestEntry<List<Category>>();
		request.url = SERVER_GET_TOP_CATEGORIES;
		request.callback = callback;
		request.parser = new CategoriesParser(context);
		DefaultRequestTask<List<Category>> task = new DefaultRequestTask<List<Category>>(context, request);
		task.execute();
		return task;
	}
	
	/**
	 * A null category or a negative id falls back to the homepage models, while id 0 still
	 * requests that category. A page of 0 or less adds nothing; id 12 with page 2 gives
	 * ...getCatsModels&id=12&Page=2.
	 */
	public DefaultRequestTask<ModelListEntry> requestCategoryModels(Category category, int page, OperationCallback<ModelListEntry> callback)
	{
		DefaultRequestTask<ModelListEntry> task;
		if(category == null || category.id < 0)
		{
			task = requestHomepageModels(callback);
		}
		else
		{
			RequestEntry<ModelListEntry> request = new RequestEntry<ModelListEntry>();
			request.url = String.format(SERVER_GET_MODELS, category.id);
			if(page > 0)
			{
				request.url += "&Page=" + page;
			}
			request.callback = callback;
			request.parser = new ModelsParser(context);
			task = new DefaultRequestTask<ModelListEntry>(context, request);
			task.execute();
		}
		return task;
	}
	
	public DefaultRequestTask<ModelListEntry> requestHomepageModels(OperationCallback<ModelListEntry> callback)
	{
		RequestEntry<ModelListEntry> request = new RequestEntry<ModelListEntry>();
		request.url = SERVER_GET_HOMEPAGE_MODELS;
		request.callback = callback;
		request.parser = new ModelsParser(context);
		DefaultRequestTask<ModelListEntry> task = new DefaultRequestTask<ModelListEntry>(context, request);
		task.execute();
		return task;
	}
	
	/**
	 * model must not be null; only its id goes into the URL.
	 */
	public DefaultRequestTask<List<Offer>> requestModelOffers(Model model, OperationCallback<List<Offer>> callback)
	{
		RequestEntry<List<Offer>> request = new RequestEntry<List<Offer>>();
		request.url = String.format(SERVER_GET_OFFERS, model.id);
		request.callback = callback;
		request.parser = new OffersParser(context);
		DefaultRequestTask<List<Offer>> task = new DefaultRequestTask<List<Offer>>(context, request);
		task.execute();
		return task;
	}
	
	/**
	 * The model is set as the request tag, so both the parser, which receives the request, and the
	 * callback, through ResultEntry.tag, can reach it.
	 */
	public DefaultRequestTask<Model> requestModelDescription(Model model, OperationCallback<Model> callback)
	{
		RequestEntry<Model> request = new RequestEntry<Model>();
		request.url = String.format(SERVER_GET_DESCRIPTION, model.id, model.categoryId);
		request.callback = callback;
		request.tag = model;
		request.parser = new ModelDescriptionParser(context);
		DefaultRequestTask<Model> task = new DefaultRequestTask<Model>(context, request);
		task.execute();
		return task;
	}
	
	/**
	 * Unlike requestCategoryModels, only ids above 0 narrow the search, so a null category or id 0
	 * searches everything. The query is URL-encoded before formatting, and the encoded form
	 * becomes the tag; page 3 appends &Page=3.
	 */
	public DefaultRequestTask<SearchModelsEntry> requestModelSearch(String query, Category category, OperationCallback<SearchModelsEntry> callback, int page)
	{
		RequestEntry<SearchModelsEntry> request = new RequestEntry<SearchModelsEntry>();
		String encodedQuery = Utils.encodeUrlString(query);
		if(category != null && category.id > 0)
		{
			request.url = String.format(SERVER_CATEGORY_SEARCH, encodedQuery, category.id);
		}
		else
		{
			request.url = String.format(SERVER_SEARCH, encodedQuery);
		}
		if(page > 0)
		{
			request.url += "&Page=" + page;
		}
		request.callback = callback;
		request.tag = encodedQuery;
		request.parser = new SearchModelsParser(context);
		DefaultRequestTask<SearchModelsEntry> task = new DefaultRequestTask<SearchModelsEntry>(context, request);
		task.execute();
		return task;
	}
	
	/**
	 * Queues the URL on the photo thread, which exists only after init has run.
	 */
	public void requestImageDownload(String url)
	{
		photoDownloadThread.enqueue(url);
	}
}
