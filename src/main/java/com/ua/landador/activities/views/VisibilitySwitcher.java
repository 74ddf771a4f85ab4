package com.ua.landador.activities.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.ua.landador.Dialogs;
import com.ua.landador.R;

/**
 * This classes automates UI states changes.
 */
public class VisibilitySwitcher {
	private View emptyView;
	private View progressView;
	private View contentView;
	
	//Dialog could be used instead of progress view
	private Dialog pendingLoadingDialog;
	
	/**
	 * Create instance.
	 * @param emptyView view visible when there is no data
	 * @param progressView view visible then data is loading
	 * @param contentView view with data
	 */
	public VisibilitySwitcher(View emptyView, View progressView, View contentView) {		
		this.emptyView = emptyView;
		this.progressView = progressView;
		this.contentView = contentView;
	}
	
	/**
	 * Create instance-specific case. You will not need to specify 
	 * emptyView and progressView manually.
	 * @param rootView root view of activity or fragment
	 * @param contentId view with content in activity layout xml file
	 */
	public VisibilitySwitcher(View rootView, int contentId)
	{
		// With no progress view, setStateProgress shows a dialog instead; emptyView is null if the
		// layout lacks screen_empty_view.
		emptyView = rootView.findViewById(R.id.screen_empty_view);
		progressView = null;
		contentView = rootView.findViewById(contentId);
	}
	
	public void setStateEmpty() {
		if(emptyView != null)
			emptyView.setVisibility(View.VISIBLE);
		if(progressView != null)
			progressView.setVisibility(View.GONE);
		if(pendingLoadingDialog != null)
		{
			// Cleared after dismissing so later state changes do not dismiss it again.
			pendingLoadingDialog.dismiss();
			pendingLoadingDialog = null;
		}		
		// The content view must be non-null in every state; only the other two views are optional.
		contentView.setVisibility(View.GONE);
	}

	public void setStateProgress() {
		if(emptyView != null)
			emptyView.setVisibility(View.GONE);
		// Needs the content view's context to be an Activity. A dialog is opened only when none is
		// pending, so the one kept is the one shown.
		if(progressView != null)
			progressView.setVisibility(View.VISIBLE);
		else if(pendingLoadingDialog == null)
			pendingLoadingDialog = Dialogs.showLoadingDialog((Activity)contentView.getContext());
		contentView.setVisibility(View.GONE);
	}

	public void setStateContent() {
		if(emptyView != null)
			emptyView.setVisibility(View.GONE);
		if(progressView != null)
			progressView.setVisibility(View.GONE);
		if(pendingLoadingDialog != null)
		{
			pendingLoadingDialog.dismiss();
			pendingLoadingDialog = null;
		}
		contentView.setVisibility(View.VISIBLE);
	}
	
	public void setEmptyText(int textViewId, int stringId) {
		// stringId is a string resource id. It goes into screen_empty_text, which the empty view
		// must contain, whatever textViewId names.
		if(emptyView != null)
		{
			((TextView)emptyView.findViewById(R.id.screen_empty_text)).setText(stringId);
		}
	}
}
