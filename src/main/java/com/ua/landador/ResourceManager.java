/*
 * Caches downloaded bitmaps by URL, server categories, and models by id, and sits between the GUI
 * and the network manager. An image request is served from the soft-reference cache, or it marks a
 * ProgressImageSwitcher as loading and queues it until storeImage receives the bitmap for its URL.
 * A data request either posts a cached result through the handler or goes to the network with a
 * wrapper callback. That callback stores the result, then hands it to the single pending caller
 * callback kept for that request kind. init must be called first, because it creates the handler
 * and the collections that every method uses.
 */
package com.ua.landador;

import android.graphics.Bitmap;
import android.os.Handler;

import com.ua.landador.activities.views.ProgressImageSwitcher;
import com.ua.landador.models.Category;
import com.ua.landador.models.Model;
import com.ua.landador.models.ModelListEntry;
import com.ua.landador.models.SearchModelsEntry;
import com.ua.landador.network.DefaultRequestTask;
import com.ua.landador.network.NetworkManager.OperationCallback;
import com.ua.landador.network.NetworkManager.ResultEntry;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ResourceManager {
	
	private final String TAG = "ResourceManager";
	
	/**
	 * At most one entry per switcher, because requestImage reuses a switcher's entry for its
	 * newest URL.
	 */
	private List<LoadingEntry> loadingQueue;
	/**
	 * Soft references let the garbage collector reclaim bitmaps under memory pressure; getImage
	 * drops cleared or recycled ones.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache;
	private Map<Integer, Model> models;//Model Id -> Model
	
	private List<Category> categories; //categories, which are returned by the server
	private List<Category> topCategories; //top categories, which are returned by the server
	private List<Category> currentCategories; // list, which is used by GUI, falls back to topCategories
	
	private List<Model> topModels;//models on the main page
	
	/**
	 * Cached results are posted through this handler, so callers receive them later on its thread,
	 * as they would a network result.
	 */
	private Handler localHandler;
	
	/**
	 * Pairs a URL with the switcher that should show its bitmap once storeImage receives it.
	 */
	static class LoadingEntry {
		String url;
		ProgressImageSwitcher imageSwitcher;
	}	
	
	//callbacks
	private OperationCallback<SearchModelsEntry> pendingModelSearchCallback;
	private OperationCallback<ModelListEntry> pendingTopModelsCallback;
	private OperationCallback<ModelListEntry> pendingModelsCallback;
	private OperationCallback<List<Category>> pendingTopCategoriesCallback;
	private OperationCallback<List<Category>> pendingCategoriesCallback;
	
	
	////network callbacks
	
	private OperationCallback<SearchModelsEntry> modelSearchCallback = new OperationCallback<SearchModelsEntry>() {
		
		@Override
		public void callback(ResultEntry<SearchModelsEntry> result) {
			// On failure nothing is stored, but the caller's callback still gets the result with
			// its exception.
			if(result.exception != null) {
				Debug.logE(TAG, "modelSearchCallback exception: ", result.exception);
			} else {
				Debug.logD(TAG, "ModelSearchResult callback: " + result.item.models.size());
				// Found models become reachable through getModel by their id.
				addModels(result.item.models);
			}
			// There is one slot per request kind. A newer request overwrites it, and it is cleared
			// before its single delivery, so a request made by the caller keeps its own callback.
			OperationCallback<SearchModelsEntry> callback = pendingModelSearchCallback;
			pendingModelSearchCallback = null;
			if(callback != null) {
				callback.callback(result);
			}
		}
	};
	
	private OperationCallback<ModelListEntry> topModelsCallback = new OperationCallback<ModelListEntry>() {
		
		@Override
		public void callback(ResultEntry<ModelListEntry> result) {
			if(result.exception != null) {
				Debug.logE(TAG, "topModelsCallback exception: ", result.exception);
			} else {
				addModels(result.item.models);
				// Set only on success, so after a failed fetch it stays null and the next
				// requestTopModels goes to the network again.
				topModels = result.item.models;
			}
			OperationCallback<ModelListEntry> callback = pendingTopModelsCallback;
			pendingTopModelsCallback = null;
			if(callback != null) {
				callback.callback(result);
			}
		}
	};
	
	private OperationCallback<ModelListEntry> modelsCallback = new OperationCallback<ModelListEntry>() {
		
		@Override
		public void callback(ResultEntry<ModelListEntry> result) {
			if(result.exception != null) {
				Debug.logE(TAG, "modelsCallback exception: ", result.exception);
			} else {
				addModels(result.item.models);
			}
			OperationCallback<ModelListEntry> callback = pendingModelsCallback;
			pendingModelsCallback =null;
			if(callback != null) {
				callback.callback(result);
			}
		}
	};
	
	private OperationCallback<List<Category>> topCategoriesCallback = new OperationCallback<List<Category>>(){

		@Override
		public void callback(ResultEntry<List<Category>> result) {
			if(result.exception != null) {
				Debug.logE(TAG, "topCategoriesCallback exception: ", result.exception);
			} else {
				Debug.logD(TAG, "topCategoriesCallback");
				topCategories = result.item;
				// Makes the GUI list show the new top categories, replacing any search's
				// categories.
				setCurrentCategories(topCategories);
			}
			OperationCallback<List<Category>> callback = pendingTopCategoriesCallback;
			pendingTopCategoriesCallback = null;
			if(callback != null) {
				callback.callback(result);
			}
		}
		
	};
	
	private OperationCallback<List<Category>> categoriesCallback = new OperationCallback<List<Category>>(){

		@Override
		public void callback(ResultEntry<List<Category>> result) {
			if(result.exception != null) {
				Debug.logE(TAG, "categories exception: ", result.exception);
			} else {
				Debug.logD(TAG, "categoriesCallback");
				// Cached even when empty; requestCategories only checks for null, so an empty list
				// is never refetched.
				categories = result.item;
			}
			OperationCallback<List<Category>> callback = pendingCategoriesCallback;
			pendingCategoriesCallback = null;
			if(callback != null) {
				callback.callback(result);
			}
		}
		
	};
	
	//init
	
	public void init() {
		// new Handler() binds to the calling thread's Looper, so init must run on a thread that
		// has one.
		localHandler = new Handler();
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
		loadingQueue = new Vector<ResourceManager.LoadingEntry>();
		models = new HashMap<Integer, Model>();
	}
	
	public void setCurrentCategories(List<Category> categories) {
		// A null or empty list falls back to topCategories, which itself stays null until the top
		// categories arrive.
		if(categories == null || categories.isEmpty()) {
			currentCategories = topCategories;
		} else {
			currentCategories = categories;
		}
	}
	
	//////cache
	private void putImage(String url, Bitmap bitmap) {
		imageCache.put(url, new SoftReference<Bitmap>(bitmap));
	}
	
	public Bitmap getImage(String url) {
		SoftReference<Bitmap> bitmapRef = imageCache.get(url);
		Bitmap rv = null;
		if(bitmapRef != null) {
			// A cleared referent or recycled bitmap drops the entry, so hasImage returns false and
			// requestImage downloads the image again.
			if(bitmapRef.get() == null || bitmapRef.get().isRecycled()) {
				imageCache.remove(url);
			} else {
				rv = bitmapRef.get();
			}
		}
		return rv;
	}
	
	public void storeImage(String url, Bitmap bitmap) {
		// Non-null only while some switcher still waits for this URL; the first matching entry is
		// used.
		LoadingEntry entry = getLoadingEntry(url);
		if(entry != null) {
			// A null bitmap re-requests the download for the waiting switcher and caches nothing.
			if(bitmap == null) {
				requestImage(url, entry.imageSwitcher);
				return;
			}
			entry.imageSwitcher.getImageView().setImageBitmap(bitmap);
			entry.imageSwitcher.setCurrentStateNormal();
			entry.imageSwitcher.invalidate();
			// Removing the entry means a later bitmap for the same URL is only cached, not shown
			// here.
			loadingQueue.remove(entry);
		}
		// Cached even when no switcher waited; a null bitmap with no waiting switcher stores an
		// empty reference that getImage later discards.
		putImage(url, bitmap);
	}
	
	public boolean hasImage(String url) {
		return getImage(url) != null;
	}
	
	
	private LoadingEntry getLoadingEntry(String url) {
		LoadingEntry rv = null;
		for(LoadingEntry entry : loadingQueue) {
			if(entry.url.equals(url)) {
				rv = entry;
				break;
			}
		}
		return rv;
	}
	
	private LoadingEntry getLoadingEntry(ProgressImageSwitcher switcher) {
		LoadingEntry rv = null;
		for(LoadingEntry entry : loadingQueue) {
			if(entry.imageSwitcher.equals(switcher)) {
				rv = entry;
				break;
			}
		}
		return rv;
	}
	
	public void requestImage(String url, ProgressImageSwitcher switcher) {
		
		if(url == null) {
			Debug.logW(TAG, "requestImage null url");
			return;
		}
		
		// Looked up by switcher, so a reused view follows its newest URL: if S waits for A and
		// then asks for B, the entry's url becomes B, and when A arrives storeImage only caches
		// it.
		LoadingEntry latestLoadEntry = getLoadingEntry(switcher);
		final Bitmap bitmap = getImage(url);
				
		if(bitmap != null) {
			// Dropping the entry stops an older pending download from overwriting the cached image
			// just shown.
			if(latestLoadEntry != null) {
				loadingQueue.remove(latestLoadEntry);
			}
			switcher.getImageView().setImageBitmap(bitmap);
			switcher.setCurrentStateNormal();
			switcher.invalidate();
		} else {
			switcher.setCurrentStateLoading();
			
			LoadingEntry loadEntry;
			
			if(latestLoadEntry != null) {
				loadEntry = latestLoadEntry;
				loadEntry.imageSwitcher.setCurrentStateLoading();
				// Clears the old picture so the reused view does not show the previous URL's image
				// while loading.
				latestLoadEntry.imageSwitcher.getImageView().setImageDrawable(null);
				latestLoadEntry.imageSwitcher.invalidate();
			} else {
				loadEntry = new LoadingEntry();
				
				loadingQueue.add(loadEntry);
			}
			loadEntry.url = url;
			loadEntry.imageSwitcher = switcher;
			loadEntry.imageSwitcher.setCurrentStateLoading();
			loadEntry.imageSwitcher.getImageView().setImageDrawable(null);
			
			// A download is requested on every cache miss, including a URL already requested.
			ComponentManager.networkManager.requestImageDownload(url);
		}	
	}
	
	public DefaultRequestTask<List<Category>> requestCategories(OperationCallback<List<Category>> callback) {
		DefaultRequestTask<List<Category>> rv = null;
		// Only null counts as missing; a cached answer returns a null task, so callers must accept
		// null.
		if(categories != null) {
			threadSafeCallback(callback, categories);
		} else {
			pendingCategoriesCallback = callback;
			rv = ComponentManager.networkManager.requestCategories(categoriesCallback);
		}
		return rv;
	}
	
	public DefaultRequestTask<List<Category>> requestTopCategories(OperationCallback<List<Category>> callback) {
		DefaultRequestTask<List<Category>> rv = null;
		// Checks topCategories, since currentCategories may be a search's categories that
		// setCurrentCategories set.
		if(topCategories != null && !topCategories.isEmpty()) {
			threadSafeCallback(callback, topCategories);
		} else {
			pendingTopCategoriesCallback = callback;
			rv = ComponentManager.networkManager.requestTopCategories(topCategoriesCallback);
		}
		return rv;
	}
	
	/**
	 * Posting defers the callback, so it never runs inside the requesting call, even when the data
	 * is already cached.
	 */
	private void threadSafeCallback(final OperationCallback callback, final Object item) {
		localHandler.post(new Runnable() {
			
			@Override
			public void run() {
				callback.callback(new ResultEntry(item));
			}
		});
	}
	
	public DefaultRequestTask<SearchModelsEntry> requestModelSearch(String query, Category category, OperationCallback<SearchModelsEntry> callback, int page) {
		// With overlapping searches, the first response to arrive goes to the latest callback, and
		// the slot is then empty for the other response.
		pendingModelSearchCallback = callback;
		return ComponentManager.networkManager.requestModelSearch(query, category, modelSearchCallback, page);
	}
	
	public DefaultRequestTask<ModelListEntry> requestTopModels(OperationCallback<ModelListEntry> callback) {		
		DefaultRequestTask<ModelListEntry> rv = null;
		if(topModels != null) {
			Debug.logD(TAG, "requestTopModels: already got data, callback now!");
			// A fresh entry carries only the cached models list; any other fields of
			// ModelListEntry are left at their defaults.
			ModelListEntry cached = new ModelListEntry();
			cached.models = topModels;
			threadSafeCallback(callback, cached);
		} else {
			pendingTopModelsCallback = callback;
			rv = ComponentManager.networkManager.requestHomepageModels(topModelsCallback);
		}
		return rv;
	}
	
	public DefaultRequestTask<ModelListEntry> requestModels(Category category, int page, OperationCallback<ModelListEntry> callback) {
		// Never cached per category or page; every call reaches the network.
		pendingModelsCallback = callback;
		return ComponentManager.networkManager.requestCategoryModels(category, page, modelsCallback);
	}
	
	
	/**
	 * id must not be null, since it is unboxed for the comparison. The current category list is
	 * searched, then the top categories that the category lists show, which a search's categories
	 * may have replaced as current.
	 */
	public Category getCategory(Integer id) {
		for(List<Category> list : Arrays.asList(currentCategories, topCategories)) {
			if(list != null) {
				for(Category category : list) {
					if(category.id == id.intValue()) {
						return category;
					}
				}
			}
		}
		return null;
	}
	
	private void addModels(List<Model> models) {
		// A model whose id is already present replaces the stored one.
		for(Model model : models) {
			this.models.put(model.id, model);
		}
	}
	
	public Model getModel(Integer id) {
		// Null unless some search, category or top-models response has contained this id.
		return models.get(id);
	}
}
