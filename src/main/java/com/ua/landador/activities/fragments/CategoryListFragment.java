/*
 * Shows the list of top categories and reports which one the user picks. onCreateView builds the
 * view and calls loadCategories, which shows a progress state and asks the resource manager for
 * the categories. The callback copies the result, puts an "all categories" entry first and
 * installs the adapter with the stored selected id. A click goes to whichever activity hosts the
 * fragment. Inside ModelListActivity it updates the selection and the header in place; inside
 * CategoryListActivity it returns the id as the activity result.
 */
package com.ua.landador.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ua.landador.ComponentManager;
import com.ua.landador.Debug;
import com.ua.landador.R;
import com.ua.landador.activities.CategoryListActivity;
import com.ua.landador.activities.ModelListActivity;
import com.ua.landador.activities.adapters.CategoryListAdapter;
import com.ua.landador.activities.views.VisibilitySwitcher;
import com.ua.landador.analytics.Analytics;
import com.ua.landador.models.Category;
import com.ua.landador.network.NetworkManager;

import java.util.List;
import java.util.Vector;

/**
 * Fragment for displaying categories
 */
public class CategoryListFragment extends ListFragment  {

	private static final String TAG = "CategoryListFragment";

	private ListView listView;
	/**
	 * Kept in a field so that a selection made before the categories arrive is still applied when
	 * the callback builds the adapter.
	 */
	private int selectedCategoryId;

	private VisibilitySwitcher visibilitySwitcher;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_category_list, null);
		// Switches the screen between progress, empty-text and content states around the list with
		// this id.
		visibilitySwitcher = new VisibilitySwitcher(view, android.R.id.list);
		listView = (ListView) view.findViewById(android.R.id.list);
		// Called only after visibilitySwitcher and listView are set, because loadCategories and
		// its callback use both.
		loadCategories();
		return view;
	}

	/**
	 * listView is assigned in onCreateView, so this must not be called before the view exists. If
	 * the adapter is not built yet, only the field changes, and the callback passes it to the
	 * adapter later.
	 */
	public void setSelectedCategoryId(int categoryId)    {
		this.selectedCategoryId = categoryId;
		if (listView.getAdapter() != null)    {
			((CategoryListAdapter)listView.getAdapter()).setSelectedCategory(categoryId);
			((CategoryListAdapter)listView.getAdapter()).notifyDataSetChanged();
		}

		// The lookup can return null, and then no visit is tracked.
		Category category = ComponentManager.resourceManager.getCategory(categoryId);
		if (category != null)    {
			Analytics.trackCategoryVisit(category.name);
		}
	}

	public void loadCategories() {
		// The progress state is shown before the request so that it stays up until the callback
		// replaces it with content or an error.
		visibilitySwitcher.setStateProgress();
		ComponentManager.resourceManager.requestTopCategories(loadCategoriesCallback);
	}
	private NetworkManager.OperationCallback<List<Category>> loadCategoriesCallback = new NetworkManager.OperationCallback<List<Category>>() {
		@Override
		public void callback(NetworkManager.ResultEntry<List<Category>> result) {
			// The screen was left before the categories arrived; a new view loads them again.
			if (getActivity() == null) {
				return;
			}
			if (result.exception != null) {
				visibilitySwitcher.setEmptyText(R.id.screen_empty_text, R.string.search_error);
				visibilitySwitcher.setStateEmpty();
				Debug.logE(TAG, "categoryCallback error: ", result.exception);
			} else {
				// All categories item
				List<Category> list = new Vector<Category>(result.item);
				Category category = new Category();
				// The id -1 marks the synthetic entry that stands for all categories.
				category.id = -1;
				category.name = "Все категории";
				list.add(0, category);

				visibilitySwitcher.setStateContent();
				CategoryListAdapter adapter = new CategoryListAdapter(getActivity(), list, selectedCategoryId);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						Category category = (Category)listView.getAdapter().getItem(position);
						FragmentActivity activity = getActivity();
						// Hosted in ModelListActivity, the click updates the selection, sets the
						// header's category, clears its search text and lets the activity reload.
						// Hosted in CategoryListActivity, the id goes back under "categoryId" and
						// the picker closes.
						if (activity instanceof ModelListActivity)    {
							ModelListActivity modelListActivity = (ModelListActivity) activity;
							setSelectedCategoryId(category.id);
							modelListActivity.getActivityHeader().setCategory(category);
							modelListActivity.getActivityHeader().setSearchQuery(null);
							modelListActivity.categoryItemClick(category);
						} else if (activity instanceof CategoryListActivity)    {
							Intent intent = new Intent();
							intent.putExtra("categoryId", category.id);
							CategoryListFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
							CategoryListFragment.this.getActivity().finish();
						}
					}
				});
			}
		}
	};
}
