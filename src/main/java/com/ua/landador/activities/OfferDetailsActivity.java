/*
 * Shows one store's offer for a product model: onCreate reads a model id and an offer id from the
 * launching Intent, takes the model from ComponentManager.resourceManager and picks the offer from
 * its list. It then binds all views and calls load(), which fills them from that offer and model.
 * Rows whose value is empty are hidden together with their label. Two click listeners act on state
 * that load() leaves behind: the product image opens a photo dialog for popupImageUrl, and the
 * store link opens the offer's model URL in a viewer.
 */
package com.ua.landador.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ua.landador.ComponentManager;
import com.ua.landador.Debug;
import com.ua.landador.Dialogs;
import com.ua.landador.R;
import com.ua.landador.Utils;
import com.ua.landador.activities.views.ActivityHeader;
import com.ua.landador.activities.views.ProgressImageSwitcher;
import com.ua.landador.activities.views.RatingView;
import com.ua.landador.analytics.Analytics;
import com.ua.landador.models.Model;
import com.ua.landador.models.Offer;

import java.net.MalformedURLException;
import java.net.URL;

public class OfferDetailsActivity extends Activity {

    /**
     * Intent extra keys; a missing extra reads as 0, which is then looked up like any other id.
     */
    public static final String KEY_MODEL_ID = "com.ua.landador.offerDetailsActivity.MODEL_ID";
    public static final String KEY_OFFER_ID = "com.ua.landador.offerDetailsActivity.OFFER_ID";

    private final String TAG = "OfferDetailsActivity";

    /**
     * When the offer's costNonCash equals exactly this value, load() hides the non-cash price
     * instead of printing it.
     */
    private final int EMPTY_PRICE_NON_CASH = 70000000;

    private Model model;

    /**
     * Set in onCreate to the first offer of the model whose id matches the extra; it stays null
     * when none matches.
     */
    private Offer offer = null;

    ProgressImageSwitcher storeLogoSwitcher;
    ProgressImageSwitcher modelImageSwitcher;
    TextView addressText;
    TextView storeNameText;
    TextView districtText;
    TextView workTimeText;
    TextView deliveryText;
    TextView descText;
    TextView urlText;
    TextView modelNameText;
    TextView presenceText;
    TextView phonesText;
    TextView priceText;
    RatingView ratingView;
    TextView warrantyText;
    TextView priceNonCashText;
    TextView deliveryKeyText;

    TextView addressKeyText;
    TextView districtKeyText;
    TextView workTimeKeyText;
    TextView phonesKeyText;
    TextView warrantyKeyText;
    View linkClickableView;

    private View.OnClickListener modelImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads popupImageUrl at click time, so it shows whatever URL load() chose.
            Dialogs.showPhotoDialog(OfferDetailsActivity.this, popupImageUrl);
        }
    };

    /**
     * Supplies the two quote images for the description HTML. Html.fromHtml calls it once per img
     * tag: the source "left" gives the opening quote, and any other source, here "right", gives
     * the closing one.
     */
    private Html.ImageGetter imageGetter = new Html.ImageGetter(){
        @Override
        public Drawable getDrawable(String s) {
            Debug.logD(TAG, "getDrawable: " + s);
            boolean left = "left".equals(s);
            Drawable drawable;
            if (left)
                drawable = getResources().getDrawable(R.drawable.quote_begin);
            else
                drawable = getResources().getDrawable(R.drawable.quote_end);

            // Bounds are set to the intrinsic size so the image span has a size to draw at.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_details);
        // This is no FragmentActivity, which the header's category picker needs.
        ((ActivityHeader) findViewById(R.id.activity_header)).setStateNoCategory(true);

        int modelId = getIntent().getIntExtra(KEY_MODEL_ID, 0);
        int offerId = getIntent().getIntExtra(KEY_OFFER_ID, 0);

        model = ComponentManager.resourceManager.getModel(modelId);

        // Linear scan; the loop stops at the first offer with a matching id, so any later
        // duplicate is ignored.
        for (Offer o : model.offers) {
            if (o.id == offerId) {
                offer = o;
                break;
            }
        }

        // Views location
        storeNameText = (TextView) findViewById(R.id.offer_details_name_text);
        urlText = (TextView) findViewById(R.id.offer_details_url_text);
        addressText = (TextView) findViewById(R.id.offer_details_address);
        districtText = (TextView) findViewById(R.id.offer_details_district);
        workTimeText = (TextView) findViewById(R.id.offer_details_work_time);
        deliveryText = (TextView) findViewById(R.id.offer_details_delivery);
        phonesText = (TextView) findViewById(R.id.offer_details_phones);
        storeLogoSwitcher = (ProgressImageSwitcher) findViewById(R.id.offer_details_logo_image);
        ratingView = (RatingView) findViewById(R.id.offer_details_rating_view);

        priceNonCashText = (TextView) findViewById(R.id.offer_details_cost_non_cash_text);
        modelImageSwitcher = (ProgressImageSwitcher) findViewById(R.id.offer_details_model_image);
        modelNameText = (TextView) findViewById(R.id.offer_details_model_name_text);
        priceText = (TextView) findViewById(R.id.offer_details_cost_text);
        presenceText = (TextView) findViewById(R.id.offer_details_presence_text);
        warrantyText = (TextView) findViewById(R.id.offer_details_warranty_text);
        descText = (TextView) findViewById(R.id.offer_details_description_text);

        deliveryKeyText = (TextView) findViewById(R.id.offer_details_delivery_key);
        addressKeyText = (TextView) findViewById(R.id.offer_details_address_key);
        districtKeyText = (TextView) findViewById(R.id.offer_details_district_key);
        phonesKeyText = (TextView) findViewById(R.id.offer_details_phones_key);
        workTimeKeyText = (TextView) findViewById(R.id.offer_details_work_time_key);
        warrantyKeyText = (TextView) findViewById(R.id.offer_details_warranty_key_text);
        linkClickableView = findViewById(R.id.offer_details_clickable_link_view);


        // This listener is attached before load() runs, but it only reads popupImageUrl when
        // clicked, so the order is not a problem.
        modelImageSwitcher.setOnClickListener(modelImageClickListener);
        // Load data
        load();

        // Opens offer.modelUrl, not the store URL that urlText shows.
        linkClickableView.setOnClickListener(urlClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // One analytics session per start/stop pair; onStop ends what onStart began.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Set by load(): the offer's own image when it has a non-empty URL, otherwise the model's
     * large image.
     */
    String popupImageUrl = null;

    /**
     * Fills every view from offer and model. It must run after onCreate has resolved offer and
     * found all the views.
     */
    void load() {
        // Only null is checked here, unlike the offer image below, which also rejects an empty
        // string. With no URL nothing is requested, so the switcher is moved to its normal state
        // by hand and shows the placeholder logo.
        if (offer.storeImgUrl != null) {
            ComponentManager.resourceManager.requestImage(offer.storeImgUrl, storeLogoSwitcher);
        } else {
            Debug.logD(TAG, "No image, setting default one");
            Drawable drawable = getResources().getDrawable(R.drawable.nologo);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            storeLogoSwitcher.getImageView().setImageDrawable(drawable);
            storeLogoSwitcher.setCurrentStateNormal();
        }

        if (offer.offerImgUrl != null && offer.offerImgUrl.length() > 0) {
            popupImageUrl = offer.offerImgUrl;
            ComponentManager.resourceManager.requestImage(popupImageUrl, modelImageSwitcher);
        } else {
            // The thumbnail comes from model.imgUrl, while a tap opens the larger model.imgBigUrl.
            popupImageUrl = model.imgBigUrl;
            ComponentManager.resourceManager.requestImage(model.imgUrl, modelImageSwitcher);
        }

        ratingView.setRating(offer.storeRating);
        ratingView.setBackgroundColor(getResources().getColor(R.color.rating_store));

        // offer.text is put in at %s as HTML. The two img sources are resolved by imageGetter into
        // quote marks around the description.
        String html = "<html><body><img src=\"left\"/><body style=\"text-align:justify;\"> %s <img src=\"right\"/></body></html>";
        html = String.format(html, offer.text);
        Debug.logD(TAG, "html: " + html);
        descText.setText(Html.fromHtml(html, imageGetter, null));
        storeNameText.setText(offer.storeName);

        String urlStr = null;
        // storeUrl must not be null: startsWith is outside the catch. The scheme is added so URL
        // can parse bare hosts, e.g. "shop.com/a" gives host "shop.com"; an http or https URL
        // keeps its own. If parsing fails, the raw string is shown.
        try {
            String httpUrl = offer.storeUrl;
            if (!httpUrl.startsWith("http://") && !httpUrl.startsWith("https://")) httpUrl = "http://" + httpUrl;
            URL url = new URL(httpUrl);
            urlStr = url.getHost();
        } catch (MalformedURLException e) {
            urlStr = offer.storeUrl;
        }

        if (urlStr != null && urlStr.length() > 0) {
            if (urlStr.toLowerCase().startsWith("www.")) urlStr = urlStr.substring(4);
            urlStr = "WWW." + urlStr;
            SpannableString urlContent = new SpannableString(urlStr);
            // The whole text is underlined so that it reads as a link; the click is handled by
            // linkClickableView.
            urlContent.setSpan(new UnderlineSpan(), 0, urlStr.length(), 0);
            urlText.setText(urlContent);
        } else {
            urlText.setVisibility(View.GONE);
        }

        // This and the next three blocks follow one rule: a null or empty value hides both the
        // value and its label.
        if (offer.storeAddress == null || offer.storeAddress.length() == 0) {
            addressText.setVisibility(View.GONE);
            addressKeyText.setVisibility(View.GONE);
        } else {
            addressText.setText(offer.storeAddress);
        }

        if (offer.storeDistrict == null || offer.storeDistrict.length() == 0) {
            districtText.setVisibility(View.GONE);
            districtKeyText.setVisibility(View.GONE);
        } else {
            districtText.setText(offer.storeDistrict);
        }

        if (offer.workTime == null || offer.workTime.length() == 0) {
            workTimeText.setVisibility(View.GONE);
            workTimeKeyText.setVisibility(View.GONE);
        } else {
            workTimeText.setText(offer.workTime);
        }

        if (offer.storePhone == null || offer.storePhone.length() == 0) {
            phonesText.setVisibility(View.GONE);
            phonesKeyText.setVisibility(View.GONE);
        } else {
            phonesText.setText(offer.storePhone);
        }

        modelNameText.setText(model.name);
        priceText.setText(Utils.constructPriceString(OfferDetailsActivity.this, R.string.price, offer.cost));
        presenceText.setText(offer.presents);

        // A warranty of zero or less hides the row; a positive value is formatted into the
        // warranty string resource.
        if (offer.warranty > 0) {
            warrantyText.setText(getResources().getString(R.string.warranty, offer.warranty));
        } else {
            warrantyText.setVisibility(View.GONE);
            warrantyKeyText.setVisibility(View.GONE);
        }

        if (offer.costNonCash == EMPTY_PRICE_NON_CASH) {
            priceNonCashText.setVisibility(View.GONE);
        } else {
            priceNonCashText.setText(getResources().getString(R.string.price_non_cash, offer.costNonCash));
        }

        // Delivery shows only when the flag is the string "1"; any other value, null included,
        // hides the row and its label.
        if ("1".equals(offer.delivery)) {
            deliveryText.setText(offer.deliveryText);
        } else {
            deliveryKeyText.setVisibility(View.GONE);
            deliveryText.setVisibility(View.GONE);
        }
    }

    /**
     * Logs the outbound click with the store name and the source label "FROM_OFFER" before opening
     * offer.modelUrl with ACTION_VIEW.
     */
    private View.OnClickListener urlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Analytics.trackOutClick(offer.storeName, "FROM_OFFER");
            intent.setData(Uri.parse(offer.modelUrl));
            startActivity(intent);
        }
    };
}
