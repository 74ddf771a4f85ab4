/*
 * Static helpers that build and show three dialogs on a given activity: a loading dialog the
 * caller must dismiss, an image popup loaded through the shared resource manager, and a
 * non-cancelable upgrade prompt that opens a store link and then closes the activity.
 */
package com.ua.landador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.ua.landador.activities.views.ProgressImageSwitcher;

import java.util.List;

public class Dialogs {


    /**
     * The shown dialog is returned because nothing here dismisses it; the caller keeps the
     * reference and closes the dialog when loading ends.
     */
    public static Dialog showLoadingDialog(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_loading, null);
        Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
        dialog.setContentView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        dialog.show();
        return dialog;
    }


    public static void showPhotoDialog(Activity activity, String imageUrl) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.popup_image, null);

        ProgressImageSwitcher imageSwitcher = (ProgressImageSwitcher) view.findViewById(R.id.popup_image);
        // Depends on ComponentManager.init having created resourceManager; the image request
        // starts before the dialog is shown.
        ComponentManager.resourceManager.requestImage(imageUrl, imageSwitcher);
        ImageView closeButton = (ImageView) view.findViewById(R.id.popup_close_button);

        final Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // A single listener is shared by the image and the close button, so a tap on either one
        // dismisses the dialog; touching outside also cancels it.
        OnClickListener closeClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };

        imageSwitcher.setOnClickListener(closeClickListener);
        closeButton.setOnClickListener(closeClickListener);

        dialog.show();
    }

    public static void showUpgradeDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Because cancel is disabled, back cannot dismiss the dialog, so the only way out is the
        // button, which always finishes the activity.
        builder.setCancelable(false);
        builder.setTitle(R.string.upgrage_dialog_title);
        builder.setMessage(R.string.upgrade_dialog_message);
        builder.setPositiveButton(R.string.upgrade_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PackageManager pckMgr = activity.getPackageManager();
                Intent gotoMarket = new Intent(Intent.ACTION_VIEW);
                gotoMarket.setData(Uri.parse(Settings.UPDATE_APP_MARKET_URL));
                // Checks that some activity can handle the view intent before starting it, since
                // startActivity with no match would throw; the activity is finished either way.
                List<ResolveInfo> resInfo = pckMgr.queryIntentActivities(gotoMarket, PackageManager.MATCH_DEFAULT_ONLY);
                if (resInfo != null && resInfo.size() > 0) {
                    activity.startActivity(gotoMarket);
                }
                activity.finish();
            }
        });
        builder.create().show();
    }

}
