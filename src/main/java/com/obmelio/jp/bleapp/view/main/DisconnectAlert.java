/*
 * Shows a titled alert saying the device has disconnected, and sends both ways of closing it, the
 * OK button or a cancel, to the same caller-supplied callback. It is called through its static
 * method, as BaseDeviceActivity does when a device drops without the shutdown flag set.
 */
package com.obmelio.jp.bleapp.view.main;

import android.app.Activity;
import android.content.DialogInterface;

import com.obmelio.jp.bleapp.view.widget.TitledAlertBuilder;
import com.obmelio.pioneer.scsapp.R;

/**
 * Static helper to show the disconnection alert.
 */
public abstract class DisconnectAlert {
    /*************************************************************************
     * Interfaces
     *************************************************************************/

    public interface DisconnectCallback { void onConfirmed(); }

    /*************************************************************************
     * Static Methods
     *************************************************************************/

    public static void showDisconnectAlert(final Activity activity, final DisconnectCallback callback) {
        // The callback is called from a dialog listener, so it runs after the user acts, not when
        // this method returns.
        new TitledAlertBuilder(activity)
            .setTitleText(activity.getString(R.string.alert_disconnected_title))
            .setPositiveButton(activity.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onConfirmed();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancel also counts as confirmation, so the caller gets onConfirmed however
                    // the dialog closes and needs no separate cancel path.
                    callback.onConfirmed();
                }
            }).show();
    }
}
