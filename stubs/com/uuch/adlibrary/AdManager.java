// Replacement for the promotion-dialog library (no registry serves it): a dialog with each ad's
// image, fetched from its address, a tap on one reported to the image-click listener, and a close
// button; Back on the dialog is reported as a close too. Speed and bounciness would drive an
// opening animation that this replacement does not have.
package com.uuch.adlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.uuch.adlibrary.bean.AdInfo;
import com.uuch.adlibrary.utils.DisplayUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class AdManager {
    public interface OnImageClickListener {
        void onImageClick(View view, AdInfo advInfo);
    }

    private final Activity activity;
    private final List<AdInfo> advInfos;
    private OnImageClickListener onImageClickListener;
    private View.OnClickListener onCloseClickListener;
    private int padding;
    private Dialog dialog;

    public AdManager(Activity activity, List<AdInfo> advInfos) {
        this.activity = activity;
        this.advInfos = advInfos;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        DisplayUtil.screenWidthDip = metrics.widthPixels / metrics.density;
        DisplayUtil.screenHightDip = metrics.heightPixels / metrics.density;
    }

    public AdManager setOnImageClickListener(OnImageClickListener listener) {
        onImageClickListener = listener;
        return this;
    }

    public AdManager setOnCloseClickListener(View.OnClickListener listener) {
        onCloseClickListener = listener;
        return this;
    }

    public AdManager setPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public AdManager setSpeed(double speed) {
        return this;
    }

    public AdManager setBounciness(double bounciness) {
        return this;
    }

    /**
     * animType is ignored here, whereas the library uses it to choose how the dialog animates in.
     */
    public void showAdDialog(int animType) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        for (final AdInfo advInfo : advInfos) {
            final ImageView image = new ImageView(activity);
            image.setAdjustViewBounds(true);
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (onImageClickListener != null)
                        onImageClickListener.onImageClick(view, advInfo);
                }
            });
            content.addView(image, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            loadImage(image, advInfo.getActivityImg());
        }
        final Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismissAdDialog();
                if (onCloseClickListener != null)
                    onCloseClickListener.onClick(view);
            }
        });
        content.addView(close);
        dialog = new Dialog(activity);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface cancelled) {
                if (onCloseClickListener != null)
                    onCloseClickListener.onClick(close);
            }
        });
        dialog.setContentView(content);
        dialog.show();
    }

    public void dismissAdDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    private void loadImage(final ImageView image, final String address) {
        new Thread(new Runnable() {
            public void run() {
                try (InputStream in = new URL(address).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            image.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Log.w("AdManager", "image " + address + ": " + e);
                }
            }
        }).start();
    }
}
