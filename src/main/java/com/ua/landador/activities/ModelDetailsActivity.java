/*
 * Shows one model's details screen. onCreate fills the name, price, offer count, producer and
 * rating from the cached model, starts loading its image and puts the content area into its
 * progress state before requesting the offers. When the offers arrive, offersCallback fills the
 * price table, switches to content, records the view for analytics and only then requests the full
 * description, whose callback fills the description table. Because of this chaining, the
 * description request is made only after the offers load without error. A Flurry session brackets
 * onStart and onStop, and tapping an offer row opens OfferDetailsActivity.
 */
package com.ua.landador.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ua.landador.ComponentManager;
import com.ua.landador.Debug;
import com.ua.landador.Dialogs;
import com.ua.landador.R;
import com.ua.landador.Settings;
import com.ua.landador.Utils;
import com.ua.landador.activities.views.ActivityHeader;
import com.ua.landador.activities.views.ProgressImageSwitcher;
import com.ua.landador.activities.views.RatingView;
import com.ua.landador.activities.views.VisibilitySwitcher;
import com.ua.landador.analytics.Analytics;
import com.ua.landador.models.Model;
import com.ua.landador.models.Offer;
import com.ua.landador.network.NetworkManager;

import java.util.List;

/**
 * Shows one model, picked by the MODEL_ID extra from the models ResourceManager holds, with its
 * offers and its full description, both loaded from the server.
 */
public class ModelDetailsActivity extends Activity {

    /**
     * Key of the int extra naming the model; a missing extra reads as 0.
     */
    public static final String KEY_MODEL_ID = "com.ua.landador.itemDetailsActivity.MODEL_ID";
    /**
     * Key of a string extra that is passed unchanged to Analytics.trackModelView.
     */
    public static final String KEY_FROM_RESOURCE = "FROM_RESOURCE";

    private final String TAG = "ModelDetailsActivity";

    private Model model;
    private String fromResource;

    private LayoutInflater inflater;
    private VisibilitySwitcher visibilitySwitcher;
    private ViewGroup priceTable;
    private ViewGroup descriptionTable;
    private TextView emptyDescriptionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_details);

        // The lines below read fields of the returned model directly.
        model = ComponentManager.resourceManager.getModel(getIntent().getIntExtra(KEY_MODEL_ID, 0));
        fromResource = getIntent().getStringExtra(KEY_FROM_RESOURCE);
        inflater = getLayoutInflater();

        // The category picker returns its result to ModelListActivity only, so it is not offered here.
        ((ActivityHeader) findViewById(R.id.activity_header)).setStateNoCategory(true);

        ProgressImageSwitcher imageSwitcher = (ProgressImageSwitcher) findViewById(R.id.model_details_image);
        // The small image URL fills the on-screen switcher; the click handler below uses the big
        // one.
        ComponentManager.resourceManager.requestImage(model.imgUrl, imageSwitcher);
        imageSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets imgBigUrl, not the imgUrl shown in place.
                Dialogs.showPhotoDialog(ModelDetailsActivity.this, model.imgBigUrl);
            }
        });

        ((TextView) findViewById(R.id.model_details_name_text)).setText(model.name);
        ((TextView) findViewById(R.id.model_details_cost_text))
                .setText(Utils.constructPriceString(this, model.minPrice, model.maxPrice));
        ((TextView) findViewById(R.id.model_details_offer_count_text))
                .setText(getString(R.string.offers, model.offerCount));
        ((TextView) findViewById(R.id.model_details_producer_text)).setText(model.producer);
        RatingView ratingView = (RatingView) findViewById(R.id.model_details_rating_image);
        ratingView.setRating(model.rating);
        // The model's rating uses rating_model, while offer rows use rating_store, which keeps the
        // two ratings visually distinct.
        ratingView.setBackgroundColor(getResources().getColor(R.color.rating_model));

        priceTable = (ViewGroup) findViewById(R.id.model_details_price_table);
        descriptionTable = (ViewGroup) findViewById(R.id.model_details_description_table);
        emptyDescriptionText = (TextView) findViewById(R.id.model_details_empty_description_text);

        // The switcher toggles loadable_content between progress, content and empty. Progress is
        // set before the request so the area never shows an empty table while loading.
        visibilitySwitcher = new VisibilitySwitcher(getWindow().getDecorView(), R.id.loadable_content);
        visibilitySwitcher.setStateProgress();
        // Both callbacks are instance field initializers, so they already exist when onCreate
        // passes them here.
        ComponentManager.networkManager.requestModelOffers(model, offersCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session opens on start and closes in onStop, so it spans the time the screen is
        // visible.
        FlurryAgent.onStartSession(this, Settings.FLURRY_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * The offers are kept in model.offers, where OfferDetailsActivity finds them; the description
     * is requested once they are shown.
     */
    private NetworkManager.OperationCallback<List<Offer>> offersCallback = new NetworkManager.OperationCallback<List<Offer>>() {
        @Override
        public void callback(NetworkManager.ResultEntry<List<Offer>> result) {
            // On error the empty state shows search_error and returns early, so neither the
            // analytics call nor the description request happens.
            if (result.exception != null) {
                Debug.logE(TAG, "offersCallback exception: ", result.exception);
                visibilitySwitcher.setEmptyText(R.id.screen_empty_text, R.string.search_error);
                visibilitySwitcher.setStateEmpty();
                return;
            }
            model.offers = result.item;
            for (Offer offer : model.offers) {
                // A separator is inflated straight into the table before every row except the
                // first; three offers give row, separator, row, separator, row.
                if (priceTable.getChildCount() > 0) {
                    inflater.inflate(R.layout.table_separator, priceTable);
                }
                priceTable.addView(createOfferRow(offer));
            }
            visibilitySwitcher.setStateContent();
            // The view is tracked only after the offers load successfully.
            Analytics.trackModelView(model.name, fromResource);
            // descriptionCallback reads model.fullDescription rather than result.item.
            ComponentManager.networkManager.requestModelDescription(model, descriptionCallback);
        }
    };

    private NetworkManager.OperationCallback<Model> descriptionCallback = new NetworkManager.OperationCallback<Model>() {
        @Override
        public void callback(NetworkManager.ResultEntry<Model> result) {
            // An error is only logged and the method goes on, so the empty text appears unless the
            // model already holds description groups.
            if (result.exception != null) {
                Debug.logE(TAG, "descriptionCallback exception: ", result.exception);
            }
            // A null or empty description shows the placeholder text and leaves the table empty.
            if (model.fullDescription == null || model.fullDescription.isEmpty()) {
                emptyDescriptionText.setVisibility(View.VISIBLE);
                return;
            }
            for (Model.FullDescriptionEntry group : model.fullDescription) {
                // Inflating with attachToRoot false returns the new row itself so it can be filled
                // before addView. The separators use the two-argument form, which attaches them
                // and returns the table.
                View groupRow = inflater.inflate(R.layout.model_params_group_row, descriptionTable, false);
                ((TextView) groupRow.findViewById(R.id.model_params_group_text)).setText(group.group);
                descriptionTable.addView(groupRow);
                // Separators go only between entries of one group; each group's header row follows
                // the previous group's last entry directly.
                for (int i = 0; i < group.entries.size(); i++) {
                    if (i > 0) {
                        inflater.inflate(R.layout.table_separator, descriptionTable);
                    }
                    View row = inflater.inflate(R.layout.model_description_row, descriptionTable, false);
                    ((TextView) row.findViewById(R.id.model_description_key_text)).setText(group.entries.get(i).key);
                    ((TextView) row.findViewById(R.id.model_description_value_text)).setText(group.entries.get(i).value);
                    descriptionTable.addView(row);
                }
            }
        }
    };

    private View createOfferRow(final Offer offer) {
        View row = inflater.inflate(R.layout.model_offer_row, priceTable, false);
        ProgressImageSwitcher storeImage = (ProgressImageSwitcher) row.findViewById(R.id.model_offer_store_image);
        // Without a store logo URL, the nologo drawable is set and the switcher is moved to its
        // normal state by hand, since no load will do it.
        if (offer.storeImgUrl != null) {
            ComponentManager.resourceManager.requestImage(offer.storeImgUrl, storeImage);
        } else {
            storeImage.getImageView().setImageResource(R.drawable.nologo);
            storeImage.setCurrentStateNormal();
        }
        ((TextView) row.findViewById(R.id.model_offer_store_name_text)).setText(offer.storeName);
        RatingView ratingView = (RatingView) row.findViewById(R.id.model_offer_rating_view);
        ratingView.setRating(offer.storeRating);
        ratingView.setBackgroundColor(getResources().getColor(R.color.rating_store));
        ((TextView) row.findViewById(R.id.model_offer_cost_text))
                .setText(Utils.constructPriceString(this, R.string.price, offer.cost));
        ((TextView) row.findViewById(R.id.model_offer_line_text)).setText(offer.text);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ModelDetailsActivity.this, OfferDetailsActivity.class);
                // Both ids go to OfferDetailsActivity, which uses them to pick the model and then
                // this offer.
                intent.putExtra(OfferDetailsActivity.KEY_MODEL_ID, model.id);
                intent.putExtra(OfferDetailsActivity.KEY_OFFER_ID, offer.id);
                startActivity(intent);
            }
        });
        return row;
    }
}
