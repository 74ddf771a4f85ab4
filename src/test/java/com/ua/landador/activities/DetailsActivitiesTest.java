/*
 * Tests the model details screen, the offer details screen, the photo popup and the upgrade
 * dialog. Most tests reach a details screen the way a user would. tapModel opens the home list,
 * waits for its adapter, taps a row and returns the intent that tap started. details then builds
 * ModelDetailsActivity from that intent and waits until the offers table has rows. Data comes from
 * the catalogue server started by AppTestCase, which also makes the server available again after
 * each test. Models loaded by one screen stay in ComponentManager.resourceManager, where later
 * screens in the same test read them.
 */
package com.ua.landador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.talvodor.sdk.tracking.Event;
import com.ua.landador.AppTestCase;
import com.ua.landador.ComponentManager;
import com.ua.landador.Dialogs;
import com.ua.landador.R;
import com.ua.landador.activities.views.ActivityHeader;
import com.ua.landador.activities.views.ProgressImageSwitcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DetailsActivitiesTest extends AppTestCase {

    /**
     * Opens the home list and taps the model at this position, as a user would.
     */
    private static Intent tapModel(int position) {
        // Each call builds a fresh home list activity, so the tap starts from the unfiltered top
        // models.
        ModelListActivity activity = Robolectric.buildActivity(ModelListActivity.class).setup().get();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.modelListFragment)
                .getView().findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        // performItemClick takes a null row view and passes the position as both position and id.
        list.performItemClick(null, position, position);
        // Returns the intent the tap started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ModelDetailsActivity details(int position) {
        ModelDetailsActivity details = Robolectric.buildActivity(ModelDetailsActivity.class, tapModel(position)).setup().get();
        ViewGroup offers = (ViewGroup) details.findViewById(R.id.model_details_price_table);
        // The offers table fills after the network answer, so waiting for a first row means
        // callers see loaded data.
        waitUntil(() -> offers.getChildCount() > 0);
        return details;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void modelDetailsShowOffersAndDescription() {
        Intent intent = tapModel(0);
        // Row 0 carries model id 101. The tap is also stored as a CLICK event with value 1.0.
        assertEquals(101, intent.getIntExtra(ModelDetailsActivity.KEY_MODEL_ID, 0));
        assertEquals(1.0, awaitEvent(Event.Type.CLICK).getValue(), 0);

        // Built from the intent the tap produced, so the screen receives the same KEY_MODEL_ID.
        ModelDetailsActivity details = Robolectric.buildActivity(ModelDetailsActivity.class, intent).setup().get();
        assertEquals("Nokia Lumia 520", text(details.getWindow().getDecorView(), R.id.model_details_name_text));
        assertEquals("Предложений: 2", text(details.getWindow().getDecorView(), R.id.model_details_offer_count_text));
        ViewGroup offers = (ViewGroup) details.findViewById(R.id.model_details_price_table);
        // The table fills asynchronously, so the test waits for exactly three children. Child 0
        // holds a store name and price, and child 2 opens offer 1012 further down.
        waitUntil(() -> offers.getChildCount() == 3);
        assertEquals("Elektron", text(offers.getChildAt(0), R.id.model_offer_store_name_text));
        assertEquals("2 150 грн.", text(offers.getChildAt(0), R.id.model_offer_cost_text));
        // Opening the screen stores a LOADPAGE event with the model name as its place and
        // "catalogue" as its first custom attribute.
        Event view = awaitEvent(Event.Type.LOADPAGE);
        assertEquals("Nokia Lumia 520", view.getPlace());
        assertEquals("catalogue", view.getCustomAttribute1());

        ViewGroup description = (ViewGroup) details.findViewById(R.id.model_details_description_table);
        // The description table mixes group header rows and value rows: child 4 is the "Screen"
        // group header and child 7 is a value under it, out of 8 children in all.
        waitUntil(() -> description.getChildCount() == 8);
        assertEquals("Screen", text(description.getChildAt(4), R.id.model_params_group_text));
        assertEquals("800x480", text(description.getChildAt(7), R.id.model_description_value_text));

        offers.getChildAt(2).performClick();
        Intent offer = shadowOf(details).getNextStartedActivity();
        assertEquals(OfferDetailsActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(1012, offer.getIntExtra(OfferDetailsActivity.KEY_OFFER_ID, 0));
    }

    @Test
    public void detailsLoadErrorShowsTheErrorText() {
        Intent intent = tapModel(0);
        // The tap happens while the server is up, so the list loads. Only the details request then
        // fails. dropSingletons makes the server available again for the next test.
        catalogue.setAvailable(false);
        ModelDetailsActivity details = Robolectric.buildActivity(ModelDetailsActivity.class, intent).setup().get();
        View empty = details.findViewById(R.id.screen_empty_view);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(details.getString(R.string.search_error), text(empty, R.id.screen_empty_text));
        // In the error state the empty view shows the search_error text and the loadable content
        // is GONE.
        assertEquals(View.GONE, details.findViewById(R.id.loadable_content).getVisibility());
    }

    @Test
    public void headerSearchLeadsBackToTheModelList() {
        ActivityHeader header = (ActivityHeader) details(0).findViewById(R.id.activity_header);
        header.searchEditText.setText("lg");
        // onEditorAction with IME_ACTION_SEARCH acts like pressing the keyboard's search key.
        header.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The header's context is the details activity, so that activity is the one that started
        // the list screen.
        Intent intent = shadowOf((Activity) header.getContext()).getNextStartedActivity();
        assertEquals(ModelListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("lg", intent.getStringExtra("search"));
        // With FLAG_ACTIVITY_REORDER_TO_FRONT, an existing ModelListActivity is brought to the
        // front and gets the query through onNewIntent instead of a new instance being stacked.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void modelWithoutDescriptionSaysSo() {
        // Position 4 is a model without a description, for which the screen shows its
        // empty-description text.
        ModelDetailsActivity details = details(4);
        View empty = details.findViewById(R.id.model_details_empty_description_text);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void offerDetailsHideEmptyFieldsAndOpenTheModelPage() {
        // details(0) loads model 101 and its offers into the resource manager, which the offer
        // screen built below reads.
        details(0);
        // Builds the offer intent directly instead of tapping a row, with model 101 and offer
        // 1012.
        Intent intent = new Intent().putExtra(OfferDetailsActivity.KEY_MODEL_ID, 101)
                .putExtra(OfferDetailsActivity.KEY_OFFER_ID, 1012);
        OfferDetailsActivity offer = Robolectric.buildActivity(OfferDetailsActivity.class, intent).setup().get();
        assertEquals("Tekhnomir", text(offer.getWindow().getDecorView(), R.id.offer_details_name_text));
        assertEquals("WWW.tekhnomir.example", text(offer.getWindow().getDecorView(), R.id.offer_details_url_text));
        assertEquals("Kyiv, Peremohy ave. 10", text(offer.getWindow().getDecorView(), R.id.offer_details_address));
        assertEquals("12 мес.", text(offer.getWindow().getDecorView(), R.id.offer_details_warranty_text));
        // Fields the offer has no value for are GONE, and so are their labels.
        assertEquals(View.GONE, offer.findViewById(R.id.offer_details_district).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.offer_details_district_key).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.offer_details_cost_non_cash_text).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.offer_details_delivery).getVisibility());
        ProgressImageSwitcher logo = (ProgressImageSwitcher) offer.findViewById(R.id.offer_details_logo_image);
        // The logo switcher is expected in its normal state as soon as the screen is set up.
        assertEquals(ProgressImageSwitcher.STATE_NORMAL, logo.getCurrentState());

        ActivityHeader header = (ActivityHeader) offer.findViewById(R.id.activity_header);
        // Calls the focus listener directly with false, as if the search field lost focus. The
        // categories button still stays GONE on this screen.
        header.searchEditText.getOnFocusChangeListener().onFocusChange(header.searchEditText, false);
        assertEquals(View.GONE, header.categoriesButton.getVisibility());

        // The code waits on the place prefix because the CLICK from tapping the model was stored
        // earlier, and lastEvent returns whichever CLICK was stored last.
        offer.findViewById(R.id.offer_details_clickable_link_view).performClick();
        Intent site = shadowOf(offer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://tekhnomir.example/shop/model/101", site.getDataString());
        waitUntil(() -> lastEvent(Event.Type.CLICK).getPlace().startsWith("OutClick"));
        Event click = lastEvent(Event.Type.CLICK);
        assertEquals("OutClick visit_site Tekhnomir", click.getPlace());
        assertEquals("FROM_OFFER", click.getCustomAttribute1());

        // Changes the cached offer at index 1 to an https store URL, then rebuilds the screen from
        // the same intent so it reads the changed model.
        ComponentManager.resourceManager.getModel(101).offers.get(1).storeUrl = "https://tekhnomir.example/shop";
        offer = Robolectric.buildActivity(OfferDetailsActivity.class, intent).setup().get();
        assertEquals("WWW.tekhnomir.example", text(offer.getWindow().getDecorView(), R.id.offer_details_url_text));
    }

    @Test
    public void photoPopupOpensAndCloses() {
        ModelDetailsActivity details = details(0);
        details.findViewById(R.id.model_details_image).performClick();
        // getLatestDialog returns the most recently shown dialog, here the photo popup opened by
        // the image tap.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ProgressImageSwitcher image = (ProgressImageSwitcher) popup.findViewById(R.id.popup_image);
        // The popup's image loads asynchronously, so the code waits until the switcher reaches its
        // normal state.
        waitUntil(() -> image.getCurrentState() == ProgressImageSwitcher.STATE_NORMAL);

        popup.findViewById(R.id.popup_close_button).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void upgradeDialogOpensTheStoreAndFinishes() {
        ModelListActivity activity = Robolectric.buildActivity(ModelListActivity.class).setup().get();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ua.landador"));
        // Registers a store activity with a VIEW filter for the market scheme, so the shadow
        // package manager can resolve the dialog's market intent.
        ComponentName store = new ComponentName("store", "store.Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);

        Dialogs.showUpgradeDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.upgrade_dialog_message), shadowOf(dialog).getMessage().toString());
        // The positive button should start a VIEW intent for the app's market URI and finish the
        // activity. The main looper is idled first so posted work runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }
}
