/*
 * Shows either a centred progress bar or an image in a ViewSwitcher, and while in the loading
 * state asks a shared resource manager for the image at loadUrl on every draw. The two children
 * are added at fixed indexes, progress bar at 0 and image at 1, and the state setters switch
 * between them by those indexes. A RuntimeException while drawing puts the view back into the
 * loading state, so the next draw requests the image again.
 */
package com.ua.landador.activities.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.ua.landador.ComponentManager;
import com.ua.landador.Debug;
import com.ua.landador.R;

public class ProgressImageSwitcher extends ViewSwitcher {

	private final String TAG = "ProgressImageSwitcher";
	private ProgressBar progressBar;
	private ImageView imageView;
	private int progressBarWidth = 30, progressBarHeight = 30;

	/**
	 * Starts as loading, matching the ViewSwitcher, which shows child 0, the progress bar, until
	 * told otherwise.
	 */
	private int currentState = STATE_LOADING;
	public static final int STATE_NORMAL = 1;
	public static final int STATE_LOADING = 2;
	
	private final int IMAGE_VIEW_INDEX = 1;
	private final int PROGRESS_BAR_INDEX = 0;
	
	/**
	 * Image address passed to the resource manager from onDraw; while it is null no request is
	 * made.
	 */
	private String loadUrl;
	
	public ProgressImageSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The styleable width and height give the progress bar size, with pixel defaults. The
		// context-only constructor keeps 30x30.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ProgressImageSwitcher);
		progressBarWidth = (int) a.getDimension(
				R.styleable.ProgressImageSwitcher_progress_bar_width, progressBarWidth);
		progressBarHeight = (int) a.getDimension(
				R.styleable.ProgressImageSwitcher_progress_bar_height, progressBarHeight);
		a.recycle();

		// Sizes must be read before init(), which builds the progress bar params from them.
		// Drawing is enabled, here and in the context-only constructor, so that onDraw, which
		// requests the image, runs for this ViewGroup.
		init(attrs);
		setWillNotDraw(false);
	}

	public ProgressImageSwitcher(Context context) {
		super(context);
		init(null);
		setWillNotDraw(false);
	}

	void init(AttributeSet attrs) {
		// create views
		if(attrs != null) {
		// With attributes, the progress bar is built from the same attribute set as the switcher.
		progressBar = new ProgressBar(getContext(), attrs);
		}
		else{
			progressBar = new ProgressBar(getContext());
		}
		imageView = new ImageView(getContext());
		
		// set view identifiers
		progressBar.setId(PROGRESS_BAR_INDEX);
		imageView.setId(IMAGE_VIEW_INDEX);

		// create layout params for views
		FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(
				progressBarWidth, progressBarHeight);
		progressBarParams.gravity = Gravity.CENTER;
		FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageViewParams.gravity = Gravity.CENTER;
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// add views to the switcher
		addView(progressBar, PROGRESS_BAR_INDEX, progressBarParams);
		addView(imageView, IMAGE_VIEW_INDEX, imageViewParams);		
	}
	
	@Override
	protected void finalize() throws Throwable {
		recycle();
	}
	
	/**
	 * Drops the drawable's callback before clearing it, so the drawable no longer refers back to
	 * the image view.
	 */
	public void recycle() {
		if(getImageView().getDrawable() != null) {
			getImageView().getDrawable().setCallback(null);
			getImageView().setImageDrawable(null);
		}
	}

	public void setProgressBarSize(int width, int height) {
		// Looks up the bar by child index; its layout params are the FrameLayout params set in
		// init, and requestLayout applies the new size.
		ProgressBar progressBar = (ProgressBar) getChildAt(PROGRESS_BAR_INDEX);
		progressBar.getLayoutParams().width = width;
		progressBar.getLayoutParams().height = height;
		progressBar.requestLayout();
	}

	public void setCurrentStateLoading() {
		currentState = STATE_LOADING;
		setDisplayedChild(PROGRESS_BAR_INDEX);
	}

	public void setCurrentStateNormal() {
		currentState = STATE_NORMAL;
		setDisplayedChild(IMAGE_VIEW_INDEX);
	}

	/**
	 * Values other than the two state constants are ignored.
	 */
	public void setCurrentState(int state) {
		switch (state) {
		case STATE_NORMAL:
			setCurrentStateNormal();
			break;
		case STATE_LOADING:
			setCurrentStateLoading();
			break;
		}
	}

	public int getCurrentState() {
		return currentState;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public ImageView getImageView() {
		return imageView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Runs on each draw while loading, so the request repeats until the state turns normal or
		// loadUrl is cleared.
		if(currentState == STATE_LOADING && loadUrl != null) {
			ComponentManager.resourceManager.requestImage(loadUrl, this);
		}
		
		try {
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			Debug.logD(TAG, "on exception");
			setCurrentState(STATE_LOADING);
		}
	}

	public String getLoadUrl() {
		return loadUrl;
	}

	public void setLoadUrl(String loadUrl) {
		this.loadUrl = loadUrl;
	}

}
