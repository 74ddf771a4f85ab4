/*
 * Adapts a list of product models to list rows, each showing an underlined name, a "from" price,
 * an image, a rating and, when the row layout has them, producer, store-count and comment-count
 * texts. getView sends a row either to a pager layout or to a model row that is reused through a
 * ViewHolder tag. The two count texts get their Russian noun forms from the last digits of the
 * count.
 */
package com.ua.landador.activities.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ua.landador.ComponentManager;
import com.ua.landador.R;
import com.ua.landador.Utils;
import com.ua.landador.activities.views.ProgressImageSwitcher;
import com.ua.landador.activities.views.RatingView;
import com.ua.landador.models.Model;

import java.util.List;

public class ModelListAdapter extends ArrayAdapter<Model> {

    private final String TAG = "ModelListAdapter";

    /**
     * View-type ids checked in getView; getViewTypeCount reports two types, so recycled rows are
     * only offered for a row of the same type.
     */
    private final int TYPE_ITEM = 0;

    private final int TYPE_PAGER = 1;

    private LayoutInflater layoutInflater;

    public ModelListAdapter(Context context, List<Model> objects) {
        super(context, 0, objects);
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Drops the inflater; after this getView must not be asked to inflate a new row.
     */
    public void onDestroy() {
        layoutInflater = null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    class ViewHolder {
        TextView nameTextView;
        TextView costTextView;
        TextView producerTextView;
        TextView storeCountText;
        TextView commentCountText;
        ProgressImageSwitcher imageSwitcher;
        RatingView ratingImageView;
    }

    /**
     * Inflates the pager row only when no recycled view is given; a recycled pager view is
     * returned unchanged.
     */
    public View getPagerView(View convertView) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.pager_list_item, null);

            View leftGroup = convertView.findViewById(R.id.list_pager_left_group);
            View rightGroup = convertView.findViewById(R.id.list_pager_right_group);

            ImageView leftImage = (ImageView) leftGroup.findViewById(R.id.list_pager_left_image);
            ImageView rightImage = (ImageView) rightGroup.findViewById(R.id.list_pager_right_image);

            ImageView leftArrowImage = (ImageView) leftGroup.findViewById(R.id.list_pager_left_arrow_image);
            ImageView rightArrowImage = (ImageView) rightGroup.findViewById(R.id.list_pager_right_arrow_image);

        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_PAGER) {
            return getPagerView(convertView);
        } else {
            ViewHolder viewHolder;

            // A new row is inflated and its subviews are looked up once; recycled rows get their
            // holder back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = layoutInflater.inflate(R.layout.model_list_item, null);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.model_item_name_text);
                viewHolder.costTextView = (TextView) convertView.findViewById(R.id.model_item_cost_text);
                viewHolder.ratingImageView = (RatingView) convertView.findViewById(R.id.model_item_rating_image);
                viewHolder.imageSwitcher = (ProgressImageSwitcher) convertView.findViewById(R.id.model_item_image);
                viewHolder.producerTextView = (TextView) convertView.findViewById(R.id.model_item_producer_text);
                viewHolder.storeCountText = (TextView) convertView.findViewById(R.id.model_item_offer_count_text);
                viewHolder.commentCountText = (TextView) convertView.findViewById(R.id.model_item_comment_count_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Model model = getItem(position);


            // The model name is underlined over its full length so that it reads as a link.
            SpannableString content = new SpannableString(model.name);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            viewHolder.nameTextView.setText(content);

            viewHolder.costTextView.setText(Utils.constructPriceString(getContext(), R.string.price_from, model.minPrice));

            // A request is made on every bind, so a recycled row's image switcher is pointed at
            // the current model's URL.
            ComponentManager.resourceManager.requestImage(model.imgUrl, viewHolder.imageSwitcher);

            viewHolder.ratingImageView.setRating(model.rating);

            // These three views may be absent from the row layout; each one is filled only if the
            // lookup found it.
            if (viewHolder.producerTextView != null) {
                viewHolder.producerTextView.setText(model.producer);
            }

            if (viewHolder.storeCountText != null) {
                viewHolder.storeCountText.setText(getStoreCountText(model));
            }

            if (viewHolder.commentCountText != null) {
                viewHolder.commentCountText.setText(getCommentCountText(model.commentCount));
            }

            return convertView;
        }
    }

    /**
     * Chooses a word form for a comment count by its last digit. Counts whose last two digits are
     * 5–20, such as 12 or 112, use the resource form. Otherwise 21 ends in 1 and takes the first
     * form, 3 or 23 take the second, and 0 or 27 use the resource. A negative count has a negative
     * remainder and reaches default.
     */
    private String getCommentCountText(int count) {
        String result;
        // Zero has its own "no comments" resource.
        if (count == 0) {
            result = getContext().getResources().getString(R.string.comments_no);
        } else if (count % 100 > 4
                && count % 100 <= 20) {
            result = getContext().getResources().getString(R.string.comments, count);
        } else {
            // Example: 23 reaches here, since 23 % 100 is 23, above 20; its last digit 3 selects
            // the second form, "23 отзыва".
            int num = count % 10;
            switch (num) {
                case 1:
                    result = count + " отзыв";
                break;
                case 2:
                case 3:
                case 4:
                    result = count + " отзыва";
                    break;
                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    result = getContext().getResources().getString(R.string.comments, count);
                break;
                default:
                result = getContext().getResources().getString(R.string.comments, count);
            }
        }
        return result;
    }

    /**
     * Same rule as getCommentCountText, for the offer count. For example, 1 gives "1 магазин", 3
     * gives "3 магазина", 12 gives "12 магазинов", and 0 gives the fixed "нет магазинов".
     */
    private String getStoreCountText(Model model) {
        String text;
        // Zero has a fixed text and does not depend on the digit rules.
        if (model.offerCount == 0) {
            text = "нет магазинов";
        } else if (model.offerCount % 100 > 4
                && model.offerCount % 100 <= 20) {
            text = String.format("%d магазинов", model.offerCount);
        } else {
            // Example: 104 % 100 is 4, not in the range 5–20, so its last digit 4 gives "104
            // магазина"; 21 gives "21 магазин".
            int num = model.offerCount % 10;
            switch (num) {
                case 1:
                    text = String.format("%d магазин", model.offerCount);
                    break;
                case 2:
                case 3:
                case 4:
                    text = String.format("%d магазина", model.offerCount);
                    break;
                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    text = String.format("%d магазинов", model.offerCount);
                break;
                default:
                    text = String.format("%d магазинов", model.offerCount);
            }
        }
        return text;
    }
}
