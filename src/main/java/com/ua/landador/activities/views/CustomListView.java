/*
 * A ListView that paints a shadow drawable across its top edge, above the rows. Its own scroll
 * listener moves the drawable's bounds to the current scroll offset, and draw paints it after the
 * list content. It also turns off fading edges and sets the row selector.
 */
package com.ua.landador.activities.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ua.landador.R;

public class CustomListView extends ListView  {
    final String TAG = "CustomListView";
    /**
     * The shadow's height in pixels.
     */
    final int HEIGHT=6;


    Drawable headerShadowDrawable;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    void init() {
        // Without this, the view could skip drawing itself, and the overridden draw would not
        // paint the shadow.
        setWillNotDraw(false);
        setFadingEdgeLength(0);
        headerShadowDrawable = getContext().getResources().getDrawable(R.drawable.header_shadow);
        setOnScrollListener(scrollListener);
        
        setSelector(R.drawable.list_selector);
        setDrawSelectorOnTop(true);
    }

    @Override
    public int getSolidColor() {
        // No solid background color is reported.
        return 0;
    }

    private OnScrollListener scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // The bounds begin at the scroll offset, so the strip stays at the visible top edge,
            // HEIGHT pixels tall and as wide as the view.
            int t = getScrollY();
            headerShadowDrawable.setBounds(0, t, getWidth(), t + HEIGHT);
        }
    };

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        headerShadowDrawable.draw(canvas);
    }
}
