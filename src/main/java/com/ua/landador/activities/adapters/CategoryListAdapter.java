/*
 * Adapts a list of categories to rows that show each name, reusing recycled rows through a
 * ViewHolder stored in the row's tag. The row whose category id equals selectedCategory gets a
 * check mark, a highlight background and the secondary text color. The first row is always bold.
 */
package com.ua.landador.activities.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ua.landador.R;
import com.ua.landador.models.Category;

import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<Category> {

    private LayoutInflater layoutInflater;
    /**
     * Compared with each Category.id, not with the row position.
     */
    int selectedCategory;

    public CategoryListAdapter(Context context, List<Category> objects, int selectedCategory) {
        super(context, 0, objects);
        layoutInflater = LayoutInflater.from(context);
        this.selectedCategory = selectedCategory;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with no parent; the layout params come from the ListView when the row is
            // attached.
            convertView = layoutInflater.inflate(R.layout.category_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.category_item_name_text);
            viewHolder.arrowImage = (ImageView) convertView.findViewById(R.id.category_item_arrow_image);
            viewHolder.checkImage = (ImageView) convertView.findViewById(R.id.category_item_selected_image_view);
            convertView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag();

        Category category = getItem(position);
        viewHolder.nameTextView.setText(category.name);

        // Every row sets the typeface in both branches, because a recycled bold row could
        // otherwise carry bold into another position.
        if(position == 0){
            viewHolder.nameTextView.setTypeface(null, Typeface.BOLD);
        } else viewHolder.nameTextView.setTypeface(null, Typeface.NORMAL);

        // Both branches set every property they touch, so a recycled row never keeps the selected
        // look.
        if(category.id == selectedCategory){
            viewHolder.checkImage.setVisibility(ImageView.VISIBLE);
            convertView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cat_hover));
            viewHolder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.secondary));
        } else {
            viewHolder.checkImage.setVisibility(ImageView.INVISIBLE);
            convertView.setBackgroundDrawable(null);
            // The highlight background may bring its own padding, so unselected rows reset it to
            // zero.
            convertView.setPadding(0, 0, 0, 0);
            viewHolder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.dark_gray));
        }

        return convertView;
    }

    /**
     * Only stores the id; the caller must call notifyDataSetChanged for the rows to redraw.
     */
    public void setSelectedCategory(int categoryId){
        selectedCategory = categoryId;
    }

    static class ViewHolder {
        public TextView nameTextView;
        public ImageView arrowImage;
        public ImageView checkImage;
    }
}
