/*
 * Runs one GET request described by a RequestEntry off the main thread, reads the body into a
 * JSONObject, hands it to the request's parser and delivers the ResultEntry to the request's
 * callback on the main thread. doInBackground does not let failures escape: a network error, a
 * PriceJSONException from tryParse or a parser failure lands in result.exception. All tasks use
 * the shared client from NetworkManager, and its idle connections are pruned after each task
 * finishes. After delivery the task drops its request and context references.
 */
package com.ua.landador.network;

import android.content.Context;
import android.os.AsyncTask;

import com.ua.landador.Debug;
import com.ua.landador.Settings;
import com.ua.landador.exceptions.PriceJSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultRequestTask<T> extends AsyncTask<Void, Void, NetworkManager.ResultEntry<T>>
{
	private final static String TAG = "DefaultRequestTask";

	private NetworkManager.RequestEntry<T> request;

	private Context context;

	public DefaultRequestTask(Context context, NetworkManager.RequestEntry<T> request)
	{
		this.context = context;
		this.request = request;
		// The check runs after assignment, so a null request still fails at construction rather
		// than later inside doInBackground.
		if(request == null)
		{
			throw new NullPointerException("Request cannot be null");
		}
	}

	/**
	 * Joins lines without separators, so line breaks in the body are dropped; lines {"a": and 1}
	 * give {"a":1}, which is still valid JSON.
	 */
	public String readFully(BufferedReader reader) throws IOException
	{
		StringBuilder builder = new StringBuilder();
		String line = reader.readLine();
		while(line != null)
		{
			builder.append(line);
			line = reader.readLine();
		}
		return builder.toString();
	}

	/**
	 * Turns a JSONException into a PriceJSONException carrying the raw text, so callers can tell a
	 * malformed reply apart from a network error.
	 */
	public JSONObject tryParse(String response) throws Throwable
	{
		final JSONObject result;
		try
		{
			result = new JSONObject(response);
		}
		catch (JSONException e)
		{
			// произошла ошибка при парсинге
			Debug.logE(TAG, "tryParseResult JSONException: ", e);
			throw new PriceJSONException(context, response);
		}
		return result;
	}

	@SuppressWarnings({ "deprecation", "unused" })
	@Override
	protected NetworkManager.ResultEntry<T> doInBackground(Void... params)
	{
		final NetworkManager.ResultEntry<T> result = new NetworkManager.ResultEntry<T>();
		// The tag is copied before anything can fail, so even an error result can be matched to
		// its request by the callback.
		result.tag = request.tag;

		try
		{
			final AbstractHttpClient httpClient = NetworkManager.getHttpClient();

			// Закрыть просроченные соединения
			httpClient.getConnectionManager().closeExpiredConnections();

			// Settings.SERVER_POSTFIX goes after the whole URL, including any &Page suffix
			// NetworkManager added.
			URI uri = URI.create(request.url + Settings.SERVER_POSTFIX);
			final HttpGet httpGet = new HttpGet(uri);
			Debug.logD(TAG, "request url: " + uri);
			final HttpResponse httpResponse = httpClient.execute(httpGet);
			Debug.logD(TAG, "response received");
			final BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			final String responseStr = readFully(reader);
			Debug.logD(TAG, "response url: " + responseStr);
			reader.close();
			
			// Consuming the entity after reading lets the connection go back to the shared pool
			// for reuse.
			httpResponse.getEntity().consumeContent();

            JSONObject jsonResult = tryParse(responseStr);
			
			// парсим данные
			if(request.parser != null)
			{
				result.item = request.parser.parse(jsonResult, request);
				Debug.logD(TAG, "parser processed");
			}
			else
			{
				// Without a parser the result carries neither an item nor an exception.
				Debug.logW(TAG, "there is no parser");
			}
		}
		catch (Throwable e)
        {
            // Catching Throwable is needed because PriceException extends Throwable rather than
            // Exception.
            Debug.logE(TAG, "exception thrown: ", e);
			result.exception = e;
		}
		return result;
	}

	@Override
	protected void onCancelled()
	{
		Debug.logD(TAG, "Task canceled");
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(NetworkManager.ResultEntry<T> result)
	{
		// Runs on the main thread after each task; pooled connections idle longer than
		// IDLE_CONNECTION_MS, 10 seconds, are closed.
		NetworkManager.getHttpClient().getConnectionManager().closeIdleConnections(NetworkManager.IDLE_CONNECTION_MS, TimeUnit.MILLISECONDS);
		
		if(request.callback != null)
        {
            // The callback runs only when the task was not cancelled, so a cancelled caller gets
            // no result at all.
            if(!isCancelled())
            {
                request.callback.callback(result);
            }
            else
            {
                Debug.logW(TAG, "canceled task callback");
            }
		}
		else
        {
			Debug.logW(TAG, "there is no callback");
		}
		
		// Dropping these references lets the request, its callback and the Context be collected
		// once the result is delivered.
		request = null;
		context = null;
		super.onPostExecute(result);
	}
}
