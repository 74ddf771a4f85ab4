package com.ua.landador.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.ua.landador.R;
import com.ua.landador.activities.fragments.CategoryListFragment;
import com.ua.landador.activities.fragments.ModelListFragment;
import com.ua.landador.activities.views.ActivityHeader;
import com.ua.landador.models.Category;

/**
 * Home screen: the header and the model list, with the category pane beside it on large screens.
 * Without the pane, the header's category button opens CategoryListActivity for a result.
 */
public class ModelListActivity extends FragmentActivity implements ActivityHeader.ActionListener {

    /**
     * The request code ActivityHeader uses for the category picker.
     */
    public static final int REQUEST_CATEGORY = 1;

    private ActivityHeader activityHeader;
    private ModelListFragment modelListFragment;
    private CategoryListFragment categoryListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_model_list);

        activityHeader = (ActivityHeader) findViewById(R.id.activity_header);
        activityHeader.setActionListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        modelListFragment = (ModelListFragment) fragmentManager.findFragmentById(R.id.modelListFragment);
        // Only the large layout holds the pane; then the header needs no category button.
        categoryListFragment = (CategoryListFragment) fragmentManager.findFragmentById(R.id.categoryListFragment);
        activityHeader.setStateNoCategory(categoryListFragment != null);

        query(getIntent().getStringExtra("search"), 0);
    }

    /**
     * PriceApplication.showModelListActivity brings this screen to front with a new search, or
     * with none to return to the home list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        query(intent.getStringExtra("search"), 0);
    }

    public ActivityHeader getActivityHeader() {
        return activityHeader;
    }

    /**
     * Shows the search in the header and loads its models within the category; with no search,
     * the category's models, or the home list for category 0.
     */
    @Override
    public void query(String search, int categoryId) {
        activityHeader.setSearchQuery(search, true);
        activityHeader.setCategory(categoryId);
        if (categoryListFragment != null) {
            categoryListFragment.setSelectedCategoryId(categoryId);
        }
        modelListFragment.loadModels(search, categoryId);
    }

    /**
     * A pick in the category pane, which has already updated the header and itself.
     */
    public void categoryItemClick(Category category) {
        modelListFragment.loadModels(null, category.id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CATEGORY && resultCode == Activity.RESULT_OK) {
            query(null, data.getIntExtra("categoryId", 0));
        }
    }
}
