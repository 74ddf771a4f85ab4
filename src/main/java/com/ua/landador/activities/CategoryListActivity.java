package com.ua.landador.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ua.landador.R;
import com.ua.landador.activities.fragments.CategoryListFragment;
import com.ua.landador.activities.views.ActivityHeader;

/**
 * Category picker. The extra "categoryId" marks the current category; CategoryListFragment returns
 * the pick under the same key and finishes.
 */
public class CategoryListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_category_list);

        ActivityHeader activityHeader = (ActivityHeader) findViewById(R.id.activity_header);
        activityHeader.setStateChooseCategory();

        CategoryListFragment categoryListFragment = (CategoryListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.categoryListFragment);
        categoryListFragment.setSelectedCategoryId(getIntent().getIntExtra("categoryId", 0));
    }
}
