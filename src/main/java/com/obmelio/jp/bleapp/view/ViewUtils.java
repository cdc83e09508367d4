/*
 * Static Android view helpers: locking an activity to portrait, launching another app or its store
 * page, and running a callback once after the next layout pass.
 */
package com.obmelio.jp.bleapp.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public abstract class ViewUtils {

    //region Callback interface.
    /**
     * View laid out.
     */
    public interface LayoutCallback {
        void onLaidOut();
    }
    //endregion

    //region Set portrait mode.
    public static void setPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    //endregion

    //region Open package.
    public static void openAppOrStore(Activity activity, String packageName) {
        // Any failure while starting the activity, such as no app able to handle the store intent,
        // is caught and only logged, so the caller gets no signal.
        try {
            String packageUrl = "market://details?id=" + packageName;

            PackageManager packageManager = activity.getPackageManager();
            // Returns null when the package is not installed or has no launch activity; the
            // market: details URI is opened instead.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);

            if (intent == null) {
                Uri uri = Uri.parse(packageUrl);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Callback once when the view is laid out.
    public static void onLayoutOnce(final View view, final LayoutCallback callback) {
        // With a null view or callback nothing is registered and the call is ignored.
        if (view != null && callback != null) {
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself right after the first global layout, so the
                    // callback fires once. removeOnGlobalLayoutListener exists only from API 16,
                    // so older versions use the deprecated name.
                    callback.onLaidOut();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            };
            view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }
    //endregion

}
