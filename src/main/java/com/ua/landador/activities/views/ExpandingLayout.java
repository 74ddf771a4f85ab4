package com.ua.landador.activities.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ua.landador.Debug;

public class ExpandingLayout extends RelativeLayout {

	private final String TAG = "ExpandingLayout";
	private boolean resizeGradually = false;
	private long resizeTime = 384L;
	private long RESIZE_FREQUENCY = 24L;
	boolean inProgress = false;
	int oldLeft, oldTop, oldRight, oldBottom;
	float dLeft, dRight, dTop, dBottom;
	boolean isFirstLayout = true;
	
	public ExpandingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public ExpandingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init() {
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// When resizing gradually, the current bounds become the measured size, ignoring the specs
		// and not measuring children through super. Before the first layout all bounds are 0, so
		// the first pass is measured through super.
		if(resizeGradually && !isFirstLayout) {
			oldLeft = this.getLeft();
			oldRight = this.getRight();
			oldTop = this.getTop();
			oldBottom = this.getBottom();
			Debug.logD(TAG, String.format("onMeasure: %d %d %d %d", oldLeft, oldTop, oldRight, oldBottom));
			setMeasuredDimension(oldRight - oldLeft, oldBottom - oldTop);
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		isFirstLayout = false;
	}

	public void setResizeGradually(boolean resizeGradually) {
		this.resizeGradually = resizeGradually;
	}
	
	public boolean isResizeGradually() {
		return resizeGradually;
	}

}
