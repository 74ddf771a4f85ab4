/*
 * Downloads images by URL on a background queue thread and hands each decoded bitmap to the
 * resource manager on the handler's thread. Enqueued URLs whose image the resource manager already
 * holds skip the queue and are published at once. The rest are fetched one after another in
 * requestLoop with the shared HTTP client and decoded from the response stream. Each URL reached
 * in the loop is published, with a null bitmap when fetching or decoding failed. An out-of-memory
 * error pauses the loop before the next URL.
 */
package com.ua.landador.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.ua.landador.ComponentManager;
import com.ua.landador.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

/**
 * Thread requesting server
 *
 */
public class RequestUrlPhotosThread extends NetworkQueueThread<String>{

	/**
	 * Pause in milliseconds after an OutOfMemoryError, so the heap can free memory before the next
	 * decode.
	 */
	final long OUT_OF_MEMORY_WAIT = 15000;

	byte[] tempStorage;

	// --------------------------------------------------------------------
	//  Methods
	// --------------------------------------------------------------------

	/**
	 * Constructor
	 * @param handler Handler
	 */
	public RequestUrlPhotosThread(Handler handler) {
		super(handler);

		setName("RequestUrlPhotosThread");
	}

	/**
	 * Posts the store so the resource manager is only touched on the handler's thread; bmp may be
	 * null, and it is passed on as-is.
	 */
	protected void publishProgress(final String url, final Bitmap bmp){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				ComponentManager.resourceManager.storeImage(url, bmp);
			}
		});
	}

	/**
	 * Only URLs the resource manager lacks reach the queue; a URL it already holds goes to
	 * onAddFilterFailed instead.
	 */
	protected boolean addFilter(String obj){
		return !ComponentManager.resourceManager.hasImage(obj);
	}

	protected void onAddFilterFailed(String obj){
		Bitmap bmp = ComponentManager.resourceManager.getImage(obj);
		publishProgress(obj, bmp);
	}

	/**
	 * Main loop
	 */
	protected void requestLoop() throws Exception{
		// A value of -1 means no pause; the OutOfMemoryError branch sets it to OUT_OF_MEMORY_WAIT,
		// and it is reset after sleeping.
		long waitOnError = -1;

		// Для всех запросов
		for(String request : queue){
			Bitmap loadedBmp = null;

			HttpResponse response = null;
			boolean isConnOpen = false;
			HttpURLConnection conn = null;
			InputStream in = null;

			// Если уже есть - пропускаем картинку.
			if(ComponentManager.resourceManager.hasImage(request)){
				// Checked again because the image may have been stored after the URL was enqueued.
				Debug.logD("NetworkManager", getName() + ": image is already present, publishing it: " + request);
				Bitmap bmp = ComponentManager.resourceManager.getImage(request);
				publishProgress(request, bmp);
				continue;
			}

			// IO and URI errors are logged and leave loadedBmp null; any other exception still
			// runs the finally block, then aborts the rest of this batch.
			try{
				//-- Open connection --//
				httpGet.setURI(new URI(request));
				Debug.logD("NetworkManager", "Requesting image: " + request);
				response = httpClient.execute(httpGet);

				// Get input stream
				in = response.getEntity().getContent();

				// Tell not to crash on out of memory exception
				Debug.logD("NetworkManager", getName() + ": decoding image");
				loadedBmp = BitmapFactory.decodeStream(in);
			} catch (IOException ioe) {
				Debug.logE("NetworkManager", getName() + ": IOException:", ioe);
			} catch (URISyntaxException use) {
				Debug.logE("NetworkManager", getName() + ": URISyntaxException:", use);
			} catch(OutOfMemoryError e){
				waitOnError = OUT_OF_MEMORY_WAIT;
				Debug.logE("NetworkManager", getName() + ": OutOfMemoryError: ", e);
			} finally {
				// Closing connection
	        	if(isConnOpen){
	        		conn.disconnect();
	        	}
				// Consumes the entity so the client can reuse the connection; an IOException from
				// here or from close propagates out of requestLoop to the handler in run.
				if(response != null){
					response.getEntity().consumeContent();
				}
	        	if(in != null){
	                in.close();
	        	}
	        	//-- Return bitmap to client --//
	        	publishProgress(request, loadedBmp);
	            if(loadedBmp == null){
                	Debug.logE("NetworkManager", "Loaded bitmap is null at: " + request);
	            }

				// Waiting on error
				if(waitOnError > 0){
					// Blocks the whole queue for 15000 ms; an interrupt during the sleep
					// propagates and ends the thread through run's InterruptedException branch.
					Thread.sleep(waitOnError);
					waitOnError = -1;
				}
			}

			// After each image, closes connections idle for more than IDLE_CONNECTION_MS (10 s) and
			// any expired ones.
			NetworkManager.getHttpClient().getConnectionManager().closeIdleConnections(NetworkManager.IDLE_CONNECTION_MS, TimeUnit.MILLISECONDS);
			httpClient.getConnectionManager().closeExpiredConnections();
		}
	}

}
