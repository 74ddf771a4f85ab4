/*
 * Tests the model list screen, its category picker, and the ResourceManager and view classes
 * behind them. Covered are rows and image loading, search, paging, error and empty states, and
 * requests made while others are pending. Tests start ModelListActivity with start and wait in
 * loadedModels until the list fragment has an adapter and is visible. They search through the
 * header's edit text and its search action. Categories come either from an in-place pane under the
 * "large" qualifier or from CategoryListActivity started for a result, whose result the tests hand
 * back with receiveResult. The asserted counts (12 top models, 4 categories, 2 or 4 search
 * results) are those the catalogue server returns.
 */
package com.ua.landador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvodor.sdk.tracking.Event;
import com.ua.landador.AppTestCase;
import com.ua.landador.ComponentManager;
import com.ua.landador.R;
import com.ua.landador.ResourceManager;
import com.ua.landador.Utils;
import com.ua.landador.activities.fragments.ModelListFragment;
import com.ua.landador.activities.views.ActivityHeader;
import com.ua.landador.activities.views.ExpandingEditText;
import com.ua.landador.activities.views.ExpandingLayout;
import com.ua.landador.activities.views.ProgressImageSwitcher;
import com.ua.landador.models.Category;
import com.ua.landador.models.Model;
import com.ua.landador.network.RequestUrlPhotosThread;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ModelListActivityTest extends AppTestCase {

    private static ModelListActivity start(Intent intent) {
        // setup runs the activity through create, start, resume and visible, so the fragments'
        // views exist when the helpers below look them up.
        return Robolectric.buildActivity(ModelListActivity.class, intent).setup().get();
    }

    private static ListView list(Activity activity, int fragmentId) {
        // Looks up the fragment by its id and returns the ListView inside it with
        // android.R.id.list. This needs the fragment's view to exist.
        return (ListView) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(fragmentId).getView().findViewById(android.R.id.list);
    }

    private static ListView loadedModels(ModelListActivity activity) {
        ListView list = list(activity, R.id.modelListFragment);
        // Requires both an adapter and a visible list. An error or empty state that hides the list
        // keeps the code waiting until the deadline fails the test.
        waitUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static String emptyText(ModelListActivity activity) {
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.modelListFragment).getView();
        // Waits for the fragment's empty view to show and returns its text. The error and
        // no-results states share this view.
        waitUntil(() -> view.findViewById(R.id.screen_empty_view).getVisibility() == View.VISIBLE);
        return ((TextView) view.findViewById(R.id.screen_empty_text)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void search(ModelListActivity activity, String text) {
        ActivityHeader header = activity.getActivityHeader();
        header.searchEditText.setText(text);
        // Sets the query and fires the search action, as pressing the keyboard's search key would.
        header.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void homeListShowsTheTopModelsWithTheirImages() {
        ModelListActivity activity = start(new Intent());
        ListView list = loadedModels(activity);
        assertEquals(12, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Nokia Lumia 520", text(row, R.id.model_item_name_text));
        // Cost, offer count and comment count are formatted texts with a prefix or a word form
        // matched to the number, e.g. 2 stores and 21 reviews.
        assertEquals("от 2 150 грн.", text(row, R.id.model_item_cost_text));
        assertEquals("Nokia", text(row, R.id.model_item_producer_text));
        assertEquals("2 магазина", text(row, R.id.model_item_offer_count_text));
        assertEquals("21 отзыв", text(row, R.id.model_item_comment_count_text));

        ProgressImageSwitcher image = (ProgressImageSwitcher) row.findViewById(R.id.model_item_image);
        // The image loads asynchronously. Once it is shown, the resource manager also holds it
        // under the model's imgUrl.
        waitUntil(() -> image.getCurrentState() == ProgressImageSwitcher.STATE_NORMAL);
        assertNotNull(image.getImageView().getDrawable());
        Model model = (Model) list.getAdapter().getItem(0);
        assertTrue(ComponentManager.resourceManager.hasImage(model.imgUrl));
        // A cached image is shown at once.
        View again = list.getAdapter().getView(0, null, list);
        // A second getView for the same position finds the image cached, so the switcher is
        // already in its normal state without any wait.
        assertEquals(ProgressImageSwitcher.STATE_NORMAL,
                ((ProgressImageSwitcher) again.findViewById(R.id.model_item_image)).getCurrentState());
        // A reused row redraws its rating for the new model.
        View rating = again.findViewById(R.id.model_item_rating_image);
        // Clears the invalidated flag first, so the assertion below proves that rebinding the
        // reused row to position 1 redrew the rating view.
        shadowOf(rating).clearWasInvalidated();
        list.getAdapter().getView(1, again, list);
        assertTrue(shadowOf(rating).wasInvalidated());

        // A switcher made in code draws, and so asks for its image.
        ProgressImageSwitcher made = new ProgressImageSwitcher(activity);
        made.setLoadUrl(model.imgUrl);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(made, 40, 40);
        // A raw 40 as a MeasureSpec has zero mode bits, which means UNSPECIFIED with size 40.
        parent.measure(40, 40);
        parent.layout(0, 0, 40, 40);
        parent.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // No wait is needed because the image is already cached, so it is applied during the draw
        // itself.
        assertEquals(ProgressImageSwitcher.STATE_NORMAL, made.getCurrentState());
    }

    @Test
    public void aBadImageAddressSparesTheRestOfItsBatch() throws Exception {
        // The loader thread posts to a handler on the main looper. Its batch holds a URL with a
        // space followed by a valid one, and the code waits until the valid one is cached.
        // interrupt and join then stop the thread so it does not outlive the test.
        RequestUrlPhotosThread images = new RequestUrlPhotosThread(new Handler(Looper.getMainLooper()));
        images.start();
        String good = catalogue.getBase() + "/img/good.png";
        images.enqueue(List.of(catalogue.getBase() + "/img/a b.png", good));
        waitUntil(() -> ComponentManager.resourceManager.hasImage(good));
        images.interrupt();
        images.join();
    }

    @Test
    public void anotherLoadBeforeTheFirstArrivesLeavesNoLoadingDialog() {
        ModelListActivity activity = start(new Intent());
        search(activity, "galaxy");
        // The second search starts before the first answer arrives. Once the list loads, no dialog
        // shown during the test may still be showing.
        search(activity, "sony");
        loadedModels(activity);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void leavingTheListsBeforeTheyArriveDoesNotCrash() {
        // The requests wait until both screens are gone.
        CountDownLatch left = new CountDownLatch(1);
        // This task takes AsyncTask's serial executor, so the requests both screens queue behind
        // it cannot run until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        Robolectric.buildActivity(ModelListActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(CategoryListActivity.class).setup().pause().stop().destroy();
        // Releases the queued requests only after both activities are destroyed. The wait then
        // checks that their answers were stored in the resource manager for category 1 and model
        // 101.
        left.countDown();
        waitUntil(() -> ComponentManager.resourceManager.getCategory(1) != null
                && ComponentManager.resourceManager.getModel(101) != null);
    }

    @Test
    public void serverFailureShowsTheErrorText() {
        // The server is made unavailable before the activity starts, so the very first load fails.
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
        // The pane lists 4 entries, and the first is the entry for all categories.
        assertEquals("Все категории", ((Category) categories.getAdapter().getItem(0)).name);

        // Tapping position 3 loads that category's 3 models into the same activity. The header
        // button then shows the category name, which is also the place of the stored LOADPAGE
        // event.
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
        // The picker is started for a result, so it is read with getNextStartedActivityForResult.
        Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CategoryListActivity.class.getName(), pickerIntent.getComponent().getClassName());

        CategoryListActivity picker = Robolectric.buildActivity(CategoryListActivity.class, pickerIntent).setup().get();
        ListView categories = (ListView) picker.getSupportFragmentManager()
                .findFragmentById(R.id.categoryListFragment).getView().findViewById(android.R.id.list);
        waitUntil(() -> categories.getAdapter() != null);
        categories.performItemClick(null, 2, 2);
        // Picking position 2 finishes the picker with RESULT_OK and a categoryId of 2.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(2, result.getIntExtra("categoryId", 0));

        // The picker was built on its own, so its result is fed back to the list screen as
        // onActivityResult would receive it.
        shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        ListView models = list(activity, R.id.modelListFragment);
        waitUntil(() -> models.getAdapter().getCount() == 3);
        assertEquals("Laptops", header.categoriesButton.getText().toString());
    }

    @Test
    public void categoryPickerListsTheTopCategoriesAfterASearch() {
        ModelListActivity activity = start(new Intent());
        ListView models = loadedModels(activity);
        // Before any search, the picker lists the 4 top categories.
        assertEquals(4, list(openPicker(activity), R.id.categoryListFragment).getAdapter().getCount());
        search(activity, "galaxy");
        waitUntil(() -> models.getAdapter().getCount() == 2);
        activity.getActivityHeader().cancelSearchButton.performClick();
        waitUntil(() -> models.getAdapter().getCount() == 12);

        CategoryListActivity picker = openPicker(activity);
        ListView categories = list(picker, R.id.categoryListFragment);
        // After a search and its cancel, the picker still lists the same 4 top categories, not the
        // categories loaded for the search results.
        assertEquals(4, categories.getAdapter().getCount());
        categories.performItemClick(null, 2, 2);
        shadowOf(activity).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitUntil(() -> models.getAdapter().getCount() == 3);
        assertEquals("Laptops", activity.getActivityHeader().categoriesButton.getText().toString());
    }

    /**
     * Taps the categories button, builds the picker from the intent it started, and waits until
     * the picker's list has an adapter.
     */
    private static CategoryListActivity openPicker(ModelListActivity activity) {
        activity.getActivityHeader().categoriesButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CategoryListActivity picker = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
        waitUntil(() -> list(picker, R.id.categoryListFragment).getAdapter() != null);
        return picker;
    }

    @Test
    public void searchShowsFoundModelsAndTheirCategories() {
        ModelListActivity activity = start(new Intent());
        ListView list = loadedModels(activity);
        search(activity, "samsung");
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Samsung Galaxy S4", ((Model) list.getAdapter().getItem(0)).name);
        // A search also stores the found models' categories in the resource manager, category 3
        // among them.
        assertNotNull(ComponentManager.resourceManager.getCategory(3));
        assertEquals("samsung", awaitEvent(Event.Type.SEARCH).getPlace());
        // The stored VIEWELEMENT event's value here is 4.0, the same as the number of results
        // shown.
        assertEquals(4.0, awaitEvent(Event.Type.VIEWELEMENT).getValue(), 0);
        // The list's end is in view: its next, empty page is asked for before the search closes.
        ((ModelListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.modelListFragment))
                .onScroll(list, 0, 4, 4);
        waitUntil(() -> "Загружены новые данные".equals(ShadowToast.getTextOfLatestToast()));

        activity.getActivityHeader().cancelSearchButton.performClick();
        // Cancelling the search brings back the 12 top models.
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
        // With 2 of 2 rows visible, this asks for the search's next page. The new search below
        // starts before that answer is back.
        fragment.onScroll(list, 0, 2, 2);
        search(activity, "sony");
        View empty = fragment.getView().findViewById(R.id.screen_empty_view);
        waitUntil(() -> list.getVisibility() == View.VISIBLE || empty.getVisibility() == View.VISIBLE);
        // The stale next-page answer must not leave the screen in its empty state. The list must
        // show the new search's single result.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Sony Xperia Z", ((Model) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void aRequestMadeInsideItsCallbackIsAnsweredToo() {
        start(new Intent());
        ResourceManager resources = ComponentManager.resourceManager;
        Category phones = new Category();
        phones.id = 1;
        List<String> answers = new ArrayList<String>();
        // Each callback starts another request while it runs. Waiting for all 4 answers shows that
        // requests made inside a callback are still answered.
        resources.requestModels(phones, 0, first -> {
            answers.add("page 0");
            resources.requestModels(phones, 1, next -> answers.add("page 1"));
        });
        resources.requestModelSearch("galaxy", null, first -> {
            answers.add("galaxy");
            // This search passes a null category and 0 as its last argument, the same as the outer
            // search.
            resources.requestModelSearch("sony", null, next -> answers.add("sony"), 0);
        }, 0);
        waitUntil(() -> answers.size() == 4);
    }

    @Test
    public void headerViewsResizeGraduallyToTheirNewSize() {
        ExpandingLayout layout = new ExpandingLayout(context(), null);
        layout.setResizeGradually(true);
        layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        // An EXACTLY spec of 100 gives a measured width of exactly 100.
        assertEquals(100, layout.getMeasuredWidth());

        ExpandingEditText field = new ExpandingEditText(context(), null);
        field.setResizeGradually(true);
        field.layout(0, 0, 100, 40);
        field.layout(0, 0, 110, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The field is laid out at width 100 and then at 110 with gradual resizing on. After 1 s
        // of main looper time, its right edge has reached 110.
        assertEquals(110, field.getRight());
    }

    @Test
    public void searchRefusesOneCharacterAndReportsNoResults() {
        ModelListActivity activity = start(new Intent());
        loadedModels(activity);
        search(activity, "s");
        // A one-character query is refused with a toast and stores no SEARCH event.
        assertEquals("Пожалуйста, введите поисковой запрос более одного символа", ShadowToast.getTextOfLatestToast());
        assertNull(lastEvent(Event.Type.SEARCH));

        search(activity, "  ");
        // A query of two spaces passes the length check, yet its SEARCH and VIEWELEMENT events are
        // stored with an empty place.
        assertEquals("", awaitEvent(Event.Type.SEARCH).getPlace());
        assertEquals("", awaitEvent(Event.Type.VIEWELEMENT).getPlace());

        search(activity, "walkman");
        // A query with no matches shows the empty view with the no_results_search text.
        assertEquals(activity.getString(R.string.no_results_search), emptyText(activity));
    }

    @Test
    public void searchFromAnotherScreenArrivesAsANewIntent() {
        ModelListActivity activity = start(new Intent());
        ListView list = loadedModels(activity);
        // A "search" extra arriving through onNewIntent runs that search and puts the query into
        // the header.
        activity.onNewIntent(new Intent().putExtra("search", "galaxy"));
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Samsung Galaxy S4", ((Model) list.getAdapter().getItem(0)).name);
        assertEquals("galaxy", activity.getActivityHeader().getSearchQuery());
        TextView plain = new TextView(activity);
        Utils.setDefaultFont(plain);
        // assertSame requires the header field to use the same Typeface instance that
        // Utils.setDefaultFont gives a plain TextView.
        assertSame(plain.getTypeface(), activity.getActivityHeader().searchEditText.getTypeface());
    }

    @Test
    @Config(qualifiers = "large")
    public void scrollingToTheEndAppendsTheNextPage() {
        ModelListActivity activity = start(new Intent());
        ListView list = loadedModels(activity);
        ListView categories = list(activity, R.id.categoryListFragment);
        waitUntil(() -> categories.getAdapter() != null);
        // Taps the category at position 1 in the pane.
        categories.performItemClick(null, 1, 1);
        // A one-element array lets the lambda below keep the adapter it read.
        ListAdapter[] adapter = new ListAdapter[1];
        // The first page holds 4 of the category's 6 models.
        waitUntil(() -> (adapter[0] = list.getAdapter()).getCount() >= 4 && adapter[0].getCount() < 12);

        ModelListFragment fragment = (ModelListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.modelListFragment);
        // With the end in view, the fragment asks for the category's next page.
        fragment.onScroll(list, 0, 4, 4);
        waitUntil(() -> adapter[0].getCount() == 6);
        // The same adapter instance now holds 6 models, so the next page was appended to it rather
        // than a new adapter being set.
        assertEquals(adapter[0], list.getAdapter());
        assertEquals("LG Optimus L7", ((Model) adapter[0].getItem(5)).name);
    }
}
