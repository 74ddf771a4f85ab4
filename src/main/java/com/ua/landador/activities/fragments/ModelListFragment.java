/*
 * Loads and shows lists of models in three modes: top models for the home page, the models of one
 * category, and search results, which can be filtered by category. loadModels stores the page,
 * search and category, picks the mode from them and cancels the previous request. It then starts a
 * new request whose callback ends in commonCallback. commonCallback either appends a further page
 * to modelList or installs a fresh adapter, or it shows an empty or error state. onScroll starts
 * the next page when the end of the list is reached, except in the home and unknown states. A
 * click opens the details screen for the model.
 */
package com.ua.landador.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ua.landador.ComponentManager;
import com.ua.landador.Debug;
import com.ua.landador.R;
import com.ua.landador.activities.ModelDetailsActivity;
import com.ua.landador.activities.adapters.ModelListAdapter;
import com.ua.landador.activities.views.VisibilitySwitcher;
import com.ua.landador.analytics.Analytics;
import com.ua.landador.models.Category;
import com.ua.landador.models.Model;
import com.ua.landador.models.ModelListEntry;
import com.ua.landador.models.SearchModelsEntry;
import com.ua.landador.network.DefaultRequestTask;
import com.ua.landador.network.NetworkManager;

import java.util.List;

public class ModelListFragment extends Fragment implements AbsListView.OnScrollListener {

	private static final String TAG = "ModelListFragment";

	// state for homepage items
	public static final int STATE_HOMEPAGE_MODELS = 1;
	// state for models of a category
	public static final int STATE_CATEGORY_MODELS = 2;
	// state for search results
	public static final int STATE_SEARCH_MODELS = 3;
	// initial state
	public static final int STATE_UNKNOWN = 0;
	
    /**
     * Null means no category, which in loadModels selects the home page unless there is a search.
     */
    protected Category category;
	protected List<Model> modelList;
	protected String search;
	protected int page; // Tells which page of the paged response to load
	
	/**
	 * True while a further page is being fetched. It keeps the current list on screen instead of
	 * the progress state, and it makes commonCallback append the answer instead of replacing the
	 * list.
	 */
	private boolean loadingMore;
	/**
	 * The latest request, cancelled by the next loadModels so that its answer never reaches the
	 * list. Null when the home list came from the cache.
	 */
	private DefaultRequestTask<?> request;
	private ListView listView;
	/**
	 * Decides whether onScroll may request more pages; home and unknown never page.
	 */
	private int state; // One of STATE_* constants above

	private VisibilitySwitcher visibilitySwitcher;
	
	public ModelListFragment(){
		page = 0;
		state = STATE_UNKNOWN;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_model_list, null);
		visibilitySwitcher = new VisibilitySwitcher(view, android.R.id.list);
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The source passed to the details screen is "search" whenever search is non-null,
				// and "catalogue" otherwise.
				Model model = (Model)listView.getAdapter().getItem(position);
				Debug.logD(TAG, "Model clicked: " + model);
				Analytics.trackModelClick(model.name, position);
				Intent intent = new Intent(getActivity(), ModelDetailsActivity.class);
				intent.putExtra(ModelDetailsActivity.KEY_MODEL_ID, model.id);
				intent.putExtra(ModelDetailsActivity.KEY_FROM_RESOURCE,
						search != null ? Analytics.FROM_RESOURCE_SEARCH : Analytics.FROM_RESOURCE_CATALOGUE);
				startActivity(intent);
			}
		});
		// keep list items from taking focus
		listView.setItemsCanFocus(false);
		listView.setOnScrollListener(this);
		return view;
	}

	/**
	 * The fields are set first because the mode checks below and the callbacks read them. For
	 * example, search "tv" with category 5 gives a filtered search, and a null or empty search
	 * with category 0 gives the top models.
	 */
	public void loadModels(String search, int categoryId, int page)    {
		setPage(page);
		setSearch(search);
		setCategory(categoryId);

		// While paging, the list already shown stays visible during the request.
		if (!loadingMore)    {
			visibilitySwitcher.setStateProgress();
		}

		if (request != null)    {
			request.cancel(false);
		}
		if (this.search != null && !this.search.isEmpty())    {
			state = STATE_SEARCH_MODELS;
			Debug.logD(TAG, "Requesting model search: " + search);
			Analytics.trackSearch(search);
			// The search request receives page, so onScroll can page search results as well.
			request = ComponentManager.resourceManager.requestModelSearch(search, category, searchModelsCallback, page);
		}    else if (category == null) {
			state = STATE_HOMEPAGE_MODELS;
			Debug.logD(TAG, "No category, so requesting top models" );
			// The top models request takes no page, which is why onScroll never pages in this
			// state.
			request = ComponentManager.resourceManager.requestTopModels(loadModelsCallback);
		} else    {
			state = STATE_CATEGORY_MODELS;
			Debug.logD(TAG, "Requesting category models: " + category);

			request = ComponentManager.resourceManager.requestModels(category, page, loadModelsCallback);
		}

	}

	/**
	 * Always restarts from the first page, and ends the paging of the previous list, which an
	 * empty last page leaves in loadingMore.
	 */
	public void loadModels(String search, int categoryId)    {
		loadingMore = false;
		loadModels(search, categoryId, 0);
	}

	/**
	 * This overload and the two below go through the two-argument form, so each of them starts
	 * again from page 0. The one without arguments reloads the current search and category.
	 */
	public void loadModels(String search)    {
		loadModels(search, getCategoryId());
	}

	public void loadModels(int categoryId)    {
		loadModels(search, categoryId);
	}

	public void loadModels()    {
		loadModels(search, getCategoryId());
	}

	public void setCategory(int categoryId)    {
		// Any id of zero or less clears the category. For example, the -1 of the "all categories"
		// entry gives null, which means the home page or an unfiltered search.
		category = categoryId > 0 ? ComponentManager.resourceManager.getCategory(categoryId) : null;
	}

	public void setCategory(Category category)    {
		this.category = category;
	}

	public void setSearch(String search)    {
		this.search = search;
	}

	public void setPage(int page)    {
		this.page = page;
	}

	public int getCategoryId()    {
		// It returns 0 when there is no category, and setCategory(int) turns 0 back into null, so
		// passing it back into loadModels keeps the same mode.
		return category != null ? category.id: 0;
	}
	private NetworkManager.OperationCallback<ModelListEntry> loadModelsCallback = new NetworkManager.OperationCallback<ModelListEntry>() {
		@Override
		public void callback(NetworkManager.ResultEntry<ModelListEntry> result) {
			commonCallback(result.exception, result.item);
		}
	};
	
	/**
	 * Besides filling the list, a successful search hands the categories that came with the result
	 * to the resource manager.
	 */
	private NetworkManager.OperationCallback<SearchModelsEntry> searchModelsCallback = new NetworkManager.OperationCallback<SearchModelsEntry>() {
		@Override
		public void callback(NetworkManager.ResultEntry<SearchModelsEntry> result) {
			commonCallback(result.exception, result.item);
			if (result.exception == null)    {
				if (result.item != null && result.item.categories != null)    {
					ComponentManager.resourceManager.setCurrentCategories(result.item.categories);
				}

				// This is an estimate: the number of pages times the size of the current page. For
				// example, 4 pages of 20 models are tracked as 80.
				int foundModels = result.item.pages * result.item.models.size();
				Analytics.trackSearchResult(search, foundModels);
			}
		}
	};
	
	private void commonCallback(Throwable exception, ModelListEntry item)    {
		// The screen was left before the models arrived, so there is nothing to show them on.
		if (getActivity() == null)    {
			return;
		}
		// When paging, the new page is appended and the adapter refreshed. loadingMore is cleared
		// only on a non-empty success, so after an error or an empty page onScroll requests no
		// further pages until a new query.
		if (loadingMore) {
			// The toast is shown for every answer to a paging request, including failed and empty
			// ones.
			Toast.makeText(getActivity(), "Загружены новые данные", Toast.LENGTH_SHORT).show();
			if (exception == null && item.models.size()!=0){
				modelList.addAll(item.models);
				((ModelListAdapter) listView.getAdapter()).notifyDataSetChanged();
				loadingMore = false;
			}
		} else if (exception != null) {
			Debug.logE(TAG, "itemsCallback exception: ", exception);
			visibilitySwitcher.setEmptyText(R.id.screen_empty_text, R.string.search_error);
			visibilitySwitcher.setStateEmpty();
		} else {
			if (item.models.size() == 0) {
				visibilitySwitcher.setEmptyText(R.id.screen_empty_text, R.string.no_results_search);
				visibilitySwitcher.setStateEmpty();
			} else {
				// The first page replaces modelList, and later pages are added to that same field
				// before the adapter is notified.
				modelList = item.models;
				visibilitySwitcher.setStateContent();
				Debug.logD(TAG, "itemsCallback: "+modelList.size());
				ModelListAdapter adapter = new ModelListAdapter(getActivity(), modelList);
				listView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The end is reached when the first visible index plus the visible count reaches the
		// total. For example, first 10 with 8 visible out of 18 asks for the next page. Setting
		// loadingMore first stops repeated scroll events from asking again before the answer
		// arrives.
		if (state != STATE_HOMEPAGE_MODELS && state != STATE_UNKNOWN && firstVisibleItem + visibleItemCount >= totalItemCount && !loadingMore){
			loadingMore = true;
			// loadModels stores this number through setPage, so each successful paging step moves
			// this.page forward by one.
			int page = this.page + 1;
			loadModels(search, getCategoryId(), page);
		}
	}
}
