/*
 * Animates an EditText from its old layout bounds to new ones. When a new layout arrives with
 * gradual resizing on, onLayout computes per-step deltas and starts a Handler countdown. Each
 * Handler step moves the stored float bounds and calls layout() with them rounded. While the
 * countdown runs, onMeasure reports the size of those stored bounds instead of measuring, and
 * onLayout passes straight to super, so the animation's own layout calls don't restart it.
 */
package com.ua.landador.activities.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ua.landador.Debug;

public class ExpandingEditText extends EditText {

	private final String TAG = "ExpandingEditText";
	private boolean resizeGradually = false;
	private long resizeTime = 384L;
	private long RESIZE_FREQUENCY = 24L;
	/**
	 * True from the start of an animation until the Handler receives the message whose count has
	 * reached 0.
	 */
	boolean inProgress = false;
	float oldLeft, oldTop, oldRight, oldBottom;
	float dLeft, dRight, dTop, dBottom;
	/**
	 * The first layout is never animated, since the stored bounds are still 0 then.
	 */
	boolean isFirstLayout = true;
	
	public ExpandingEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public ExpandingEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init() {
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(inProgress) {
			int width = (int) (this.oldRight - this.oldLeft);
			int height = (int) (this.oldBottom - this.oldTop);
			Debug.logD(TAG, "onMeasure: " + width + " " + height);
			setMeasuredDimension(width, height);
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (!isFirstLayout && resizeGradually && !inProgress) {
			// The bounds are kept as floats, so the deltas keep their fractions: a 100 px change
			// gives 100*24/384 = 6.25 px per step, over 384/24 = 16 steps, and ends on the new size.
			dLeft = (left - oldLeft) * RESIZE_FREQUENCY / resizeTime;
			dRight = (right - oldRight) * RESIZE_FREQUENCY / resizeTime;
			dTop = (top - oldTop) * RESIZE_FREQUENCY / resizeTime;
			dBottom = (bottom - oldBottom) * RESIZE_FREQUENCY / resizeTime;
			inProgress = true;
			localHandler.sendEmptyMessageDelayed((int)(resizeTime / RESIZE_FREQUENCY), RESIZE_FREQUENCY);
		}
		else {
			super.onLayout(changed, left, top, right, bottom);
		}
		isFirstLayout = false;
		// Outside an animation the stored bounds track the real ones, giving the start point of
		// the next resize.
		if (!inProgress) {
			oldLeft = this.getLeft();
			oldRight = this.getRight();
			oldTop = this.getTop();
			oldBottom = this.getBottom();
		}
	}
	
	/**
	 * Built with no Looper argument, so messages run on the thread that constructs the view;
	 * msg.what is the number of steps left.
	 */
	private Handler localHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what <= 0) {
				inProgress = false;
				return;
			}

			oldLeft += dLeft;
			oldRight += dRight;
			oldTop += dTop;
			oldBottom += dBottom;

			layout(Math.round(oldLeft), Math.round(oldTop), Math.round(oldRight), Math.round(oldBottom));
			// Later steps follow every RESIZE_FREQUENCY / 2 = 12 ms.
			this.sendEmptyMessageDelayed(msg.what - 1, RESIZE_FREQUENCY / 2);

		};
	};
	
	public void setResizeGradually(boolean resizeGradually) {
		this.resizeGradually = resizeGradually;
	}
	
	public boolean isResizeGradually() {
		return resizeGradually;
	}

}
