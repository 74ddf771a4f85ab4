package com.ua.landador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvodor.sdk.tracking.Event;
import com.ua.landador.AppTestCase;
import com.ua.landador.ComponentManager;
import com.ua.landador.R;
import com.ua.landador.activities.fragments.ModelListFragment;
import com.ua.landador.activities.views.ActivityHeader;
import com.ua.landador.activities.views.ProgressImageSwitcher;
import com.ua.landador.models.Category;
import com.ua.landador.models.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class ModelListActivityTest extends AppTestCase {

    private static ModelListActivity start(Intent intent) {
        return Robolectric.buildActivity(ModelListActivity.class, intent).setup().get();
    }

    private static ListView list(Activity activity, int fragmentId) {
        return (ListView) ((ModelListActivity) activity).getSupportFragmentManager()
                .findFragmentById(fragmentId).getView().findViewById(android.R.id.list);
    }

    private static ListView loadedModels(ModelListActivity activity) {
        ListView list = list(activity, R.id.modelListFragment);
        waitUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static String emptyText(ModelListActivity activity) {
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.modelListFragment).getView();
        waitUntil(() -> view.findViewById(R.id.screen_empty_view).getVisibility() == View.VISIBLE);
        return ((TextView) view.findViewById(R.id.screen_empty_text)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void search(ModelListActivity activity, String text) {
        ActivityHeader header = activity.getActivityHeader();
        header.searchEditText.setText(text);
        header.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void homeListShowsTheTopModelsWithTheirImages() {
        ModelListActivity activity = start(new Intent());
        ListView list = loadedModels(activity);
        assertEquals(12, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Nokia Lumia 520", text(row, R.id.model_item_name_text));
        assertEquals("от 2 150 грн.", text(row, R.id.model_item_cost_text));
        assertEquals("Nokia", text(row, R.id.model_item_producer_text));
        assertEquals("2 магазина", text(row, R.id.model_item_offer_count_text));
        assertEquals("21 отзыв", text(row, R.id.model_item_comment_count_text));

        ProgressImageSwitcher image = (ProgressImageSwitcher) row.findViewById(R.id.model_item_image);
        waitUntil(() -> image.getCurrentState() == ProgressImageSwitcher.STATE_NORMAL);
        assertNotNull(image.getImageView().getDrawable());
        Model model = (Model) list.getAdapter().getItem(0);
        assertTrue(ComponentManager.resourceManager.hasImage(model.imgUrl));
        // A cached image is shown at once.
        View again = list.getAdapter().getView(0, null, list);
        assertEquals(ProgressImageSwitcher.STATE_NORMAL,
                ((ProgressImageSwitcher) again.findViewById(R.id.model_item_image)).getCurrentState());
    }

    @Test
    public void serverFailureShowsTheErrorText() {
        catalogue.setAvailable(false);
        ModelListActivity activity = start(new Intent());
        assertEquals(activity.getString(R.string.search_error), emptyText(activity));
    }

    @Test
    @Config(qualifiers = "large")
    public void categoryPaneLoadsTheTappedCategoryInPlace() {
        ModelListActivity activity = start(new Intent());
        ListView models = loadedModels(activity);
        assertEquals(View.GONE, activity.getActivityHeader().categoriesButton.getVisibility());
        ListView categories = list(activity, R.id.categoryListFragment);
        waitUntil(() -> categories.getAdapter() != null);
        assertEquals(4, categories.getAdapter().getCount());
        assertEquals("Все категории", ((Category) categories.getAdapter().getItem(0)).name);

        categories.performItemClick(null, 3, 3);
        waitUntil(() -> models.getAdapter().getCount() == 3);
        assertEquals("TV sets", activity.getActivityHeader().categoriesButton.getText().toString());
        assertEquals("TV sets", awaitEvent(Event.Type.LOADPAGE).getPlace());
    }

    @Test
    public void categoryPickerReturnsThePickToTheModelList() {
        ModelListActivity activity = start(new Intent());
        loadedModels(activity);
        ActivityHeader header = activity.getActivityHeader();
        assertEquals(View.VISIBLE, header.categoriesButton.getVisibility());
        header.categoriesButton.performClick();
        Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CategoryListActivity.class.getName(), pickerIntent.getComponent().getClassName());

        CategoryListActivity picker = Robolectric.buildActivity(CategoryListActivity.class, pickerIntent).setup().get();
        ListView categories = (ListView) picker.getSupportFragmentManager()
                .findFragmentById(R.id.categoryListFragment).getView().findViewById(android.R.id.list);
        waitUntil(() -> categories.getAdapter() != null);
        categories.performItemClick(null, 2, 2);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(2, result.getIntExtra("categoryId", 0));

        shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        ListView models = list(activity, R.id.modelListFragment);
        waitUntil(() -> models.getAdapter().getCount() == 3);
        assertEquals("Laptops", header.categoriesButton.getText().toString());
    }

    @Test
    public void searchShowsFoundModelsAndTheirCategories() {
        ModelListActivity activity = start(new Intent());
        ListView list = loadedModels(activity);
        search(activity, "samsung");
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Samsung Galaxy S4", ((Model) list.getAdapter().getItem(0)).name);
        assertNotNull(ComponentManager.resourceManager.getCategory(3));
        assertEquals("samsung", awaitEvent(Event.Type.SEARCH).getPlace());
        assertEquals(4.0, awaitEvent(Event.Type.VIEWELEMENT).getValue(), 0);
        // The list's end is in view: its next, empty page is asked for before the search closes.
        ((ModelListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.modelListFragment))
                .onScroll(list, 0, 4, 4);
        waitUntil(() -> "Загружены новые данные".equals(ShadowToast.getTextOfLatestToast()));

        activity.getActivityHeader().cancelSearchButton.performClick();
        waitUntil(() -> list.getAdapter().getCount() == 12);
    }

    @Test
    public void aNewSearchReplacesTheShortListsNextPageRequest() {
        ModelListActivity activity = start(new Intent());
        ListView list = loadedModels(activity);
        search(activity, "galaxy");
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // The short list fits on the screen, so it asks for its next page at once; the user
        // searches again before that answer is back.
        ModelListFragment fragment = (ModelListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.modelListFragment);
        fragment.onScroll(list, 0, 2, 2);
        search(activity, "sony");
        View empty = fragment.getView().findViewById(R.id.screen_empty_view);
        waitUntil(() -> list.getVisibility() == View.VISIBLE || empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Sony Xperia Z", ((Model) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void searchRefusesOneCharacterAndReportsNoResults() {
        ModelListActivity activity = start(new Intent());
        loadedModels(activity);
        search(activity, "s");
        assertEquals("Пожалуйста, введите поисковой запрос более одного символа", ShadowToast.getTextOfLatestToast());
        assertNull(lastEvent(Event.Type.SEARCH));

        search(activity, "walkman");
        assertEquals(activity.getString(R.string.no_results_search), emptyText(activity));
    }

    @Test
    public void searchFromAnotherScreenArrivesAsANewIntent() {
        ModelListActivity activity = start(new Intent());
        ListView list = loadedModels(activity);
        activity.onNewIntent(new Intent().putExtra("search", "galaxy"));
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Samsung Galaxy S4", ((Model) list.getAdapter().getItem(0)).name);
        assertEquals("galaxy", activity.getActivityHeader().getSearchQuery());
    }

    @Test
    @Config(qualifiers = "large")
    public void scrollingToTheEndAppendsTheNextPage() {
        ModelListActivity activity = start(new Intent());
        ListView list = loadedModels(activity);
        ListView categories = list(activity, R.id.categoryListFragment);
        waitUntil(() -> categories.getAdapter() != null);
        categories.performItemClick(null, 1, 1);
        ListAdapter[] adapter = new ListAdapter[1];
        // The first page holds 4 of the category's 6 models.
        waitUntil(() -> (adapter[0] = list.getAdapter()).getCount() >= 4 && adapter[0].getCount() < 12);

        ModelListFragment fragment = (ModelListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.modelListFragment);
        fragment.onScroll(list, 0, 4, 4);
        waitUntil(() -> adapter[0].getCount() == 6);
        assertEquals(adapter[0], list.getAdapter());
        assertEquals("LG Optimus L7", ((Model) adapter[0].getItem(5)).name);
    }
}
