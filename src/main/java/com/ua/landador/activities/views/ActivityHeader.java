/*
 * A custom header view with a logo, a search field, a category button and a choose-category
 * caption. After inflation it looks up its children and attaches the listeners. Searches and
 * search cancels go to the host's ActionListener when the header sits in ModelListActivity.
 * Elsewhere a search opens ModelListActivity with the text as an extra. The category button opens
 * CategoryListActivity for a result. Focus on the search field hides the logo and category button
 * and shows the cancel button, and losing focus reverses this. searchPerformed and stateNoCategory
 * carry state between these handlers.
 */
package com.ua.landador.activities.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ua.landador.ComponentManager;
import com.ua.landador.Debug;
import com.ua.landador.PriceApplication;
import com.ua.landador.R;
import com.ua.landador.Utils;
import com.ua.landador.activities.CategoryListActivity;
import com.ua.landador.activities.ModelListActivity;
import com.ua.landador.models.Category;

/**
 * Header with logo, search field and category selector.
 */
public class ActivityHeader extends LinearLayout {
    /**
     * Called without a null check by the search and cancel handlers inside ModelListActivity, so
     * the host must set it before the user can search.
     */
    protected ActionListener actionListener;
    /**
     * The category used to filter searches and to preselect an entry in the category picker; null
     * means no filter, which is sent as id 0.
     */
    private Category searchFilterCategory;
    public TextView chooseCategoryTextView;
    public Button categoriesButton;
    public EditText searchEditText;
    public ImageButton cancelSearchButton;
    public ImageView logoImageView;

    private final String TAG = "ActivityHeader";

    public ActivityHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void init() {
        Utils.setDefaultFont(searchEditText);
    }

    @Override
    protected void onFinishInflate() {
        // The children exist only once inflation has finished, so they are looked up here rather
        // than in the constructor.
        logoImageView = ((ImageView) findViewById(R.id.header_logo_image));
        categoriesButton = ((Button) findViewById(R.id.header_category_spinner));
        searchEditText = ((EditText) findViewById(R.id.header_search_edit));
        cancelSearchButton = (ImageButton) findViewById(R.id.header_close_button);
        chooseCategoryTextView = (TextView) findViewById(R.id.header_choose_category_text);
        init();

        categoriesButton.setOnClickListener(categoriesClickListener);
        cancelSearchButton.setOnClickListener(closeSearchClickListener);
        searchEditText.setOnFocusChangeListener(searchEditFocusChangeListener);
        searchEditText.setOnEditorActionListener(editorActionListener);
        logoImageView.setOnClickListener(logoClickListener);

        // The category button starts hidden and appears only through showCategory,
        // setStateNoCategory(false) or the search field losing focus.
        hideCategory();

        // Focus, selection and pressed state are reset so that the header does not start with the
        // search field in its expanded state.
        searchEditText.clearFocus();
        searchEditText.setSelected(false);
        searchEditText.setPressed(false);
        super.onFinishInflate();
    }

    /**
     * Set when a query is submitted. The cancel button reloads the list only when this flag is
     * set, so cancelling text that was never searched does not trigger a request.
     */
    private boolean searchPerformed = false;
    /**
     * When true, expanding and shrinking the search leave the category button alone.
     */
    private boolean stateNoCategory = false;

    public void setStateChooseCategory()    {
        chooseCategoryTextView.setVisibility(VISIBLE);
        logoImageView.setVisibility(GONE);
        categoriesButton.setVisibility(GONE);
        searchEditText.setVisibility(GONE);
        cancelSearchButton.setVisibility(GONE);
    }

    public void setSearchQuery(String search)    {
        setSearchQuery(search, false);
    }

    /**
     * A null or empty query shows the logo and hides the cancel button, and it leaves
     * searchPerformed unchanged. The cancel handler relies on that: it clears the text first and
     * reads the flag afterwards.
     */
    public void setSearchQuery(String search, boolean searchPerformed)    {
        searchEditText.setText(search);
        searchEditText.clearFocus();
        if (search != null && search.length() > 0)    {
            logoImageView.setVisibility(View.GONE);
            cancelSearchButton.setVisibility(View.VISIBLE);
            this.searchPerformed = searchPerformed;
        } else    {
            logoImageView.setVisibility(View.VISIBLE);
            cancelSearchButton.setVisibility(View.GONE);
        }
    }

    public void setStateNoCategory(boolean value)   {
        stateNoCategory = value;
        if (value)    {
            hideCategory();
        } else    {
            showCategory();
        }
    }

    /**
     * This returns an empty string, never null, when the field is empty.
     */
    public String getSearchQuery() {
        return searchEditText.getText().toString();
    }


    public void showCategory()    {
        categoriesButton.setVisibility(View.VISIBLE);
    }

    public void hideCategory()    {
        categoriesButton.setVisibility(View.GONE);
    }

    public void hideTitle()    {
        logoImageView.setVisibility(GONE);
    }

    public void showTitle()    {
        logoImageView.setVisibility(VISIBLE);
    }

    public void setCategory(int categoryId)    {
        Category category = ComponentManager.resourceManager.getCategory(categoryId);
        setCategory(category);
    }

    /**
     * A null category shows the generic categories label and removes the search filter.
     */
    public void setCategory(Category category)    {
        searchFilterCategory = category;
        if (category != null)    {
            categoriesButton.setText(category.name);
        } else    {
            categoriesButton.setText(getResources().getString(R.string.categories));
        }
    }

    private OnClickListener logoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = getContext();
            // Inside ModelListActivity the logo resets to the home list with no search and no
            // category; elsewhere it opens that activity.
            if (context instanceof ModelListActivity) {
                ((ModelListActivity)context).query(null, 0);
            } else {
                Intent intent = new Intent(getContext(), ModelListActivity.class);
                PriceApplication.showModelListActivity(context, intent);
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the search action is handled; returning false for other actions leaves them to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String queryTxt = searchEditText.getText().toString();
                
                // Only a query of exactly one character is rejected. An empty query passes this
                // check and is sent on.
                if (queryTxt.length() == 1){
                    Toast.makeText(getContext(), "Пожалуйста, введите поисковой запрос более одного символа", Toast.LENGTH_SHORT).show();
                } else {
                    int categoryId = 0;
                    if (searchFilterCategory != null)    {
                        categoryId = searchFilterCategory.id;
                    }
                    Context context = getContext();
                    if (context instanceof ModelListActivity) {
                        actionListener.query(queryTxt, categoryId);
                    } else {
                        Intent intent = new Intent(getContext(), ModelListActivity.class);
                        // Outside ModelListActivity only the text is passed on, and the current
                        // category filter is not.
                        intent.putExtra("search", queryTxt);
                        PriceApplication.showModelListActivity(context, intent);
                    }
                    searchPerformed = true;
                    handled = true;
                }
            }
            return handled;
        }
    };

    private OnClickListener closeSearchClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Debug.logD(TAG, "Canceling search");
            setSearchQuery(null);
            // Hides the soft keyboard that may still be open for the search field.
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            // The flag is cleared before the reload so that a second tap on cancel does not reload
            // again. The category filter is kept.
            if (searchPerformed && getContext() instanceof ModelListActivity)    {
                searchPerformed = false;
                int categoryId = 0;
                if (searchFilterCategory != null)    {
                    categoryId = searchFilterCategory.id;
                }
                actionListener.query(null, categoryId);
            }
        }
    };

    private OnFocusChangeListener searchEditFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Debug.logD(TAG, "Search focus changes: " + hasFocus);
            if (hasFocus) {
                expandSearch();
            } else {
                shrinkSearch();
            }
        }
    };

    private void expandSearch()    {
        hideTitle();
        // The category button is touched only while the header is not in the no-category state,
        // which keeps it hidden there.
        if (!stateNoCategory) hideCategory();
        cancelSearchButton.setVisibility(View.VISIBLE);
    }

    private void shrinkSearch()    {
        showTitle();
        if (!stateNoCategory) showCategory();
        cancelSearchButton.setVisibility(View.GONE);
    }

    private OnClickListener categoriesClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(getContext(), CategoryListActivity.class);
            // The current category is passed so that the picker can mark it as selected. The host
            // receives the answer under REQUEST_CATEGORY, so the context must be a
            // FragmentActivity.
            if (searchFilterCategory != null)    {
                intent.putExtra("categoryId", searchFilterCategory.id);
            }
            ((FragmentActivity)getContext()).startActivityForResult(intent, ModelListActivity.REQUEST_CATEGORY);
        }
    };

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface ActionListener {
        public void query(String search, int categoryId);
    }

}
