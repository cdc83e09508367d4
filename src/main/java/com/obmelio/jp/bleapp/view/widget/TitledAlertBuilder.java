/*
 * Extends AlertDialog.Builder so that titles appear as a centered 20dip TextView and, once the
 * dialog is shown, the message and the positive and negative buttons get 14dip text and an
 * optional shared color. The title setters build the custom title view, and the setTitle overrides
 * route to them. The other views are styled in show() because they only exist after the dialog is
 * built.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

public class TitledAlertBuilder extends AlertDialog.Builder {

    /**
     * Null means the buttons keep the theme color; it is set by setButtonColor and applied in
     * show().
     */
    private Integer buttonTextColor;

    public TitledAlertBuilder(Context context) {
        super(context);
    }

    public TitledAlertBuilder setTitleResource(int titleId) {
        // Converts 8dp to pixels with truncation; a density of 2.75 gives 22.
        float density = getContext().getResources().getDisplayMetrics().density;
        int padding = (int) (8.0f * density);
        TextView tv = new TextView(getContext());
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setText(titleId);
        tv.setGravity(Gravity.CENTER);
        super.setCustomTitle(tv);
        return this;
    }

    public TitledAlertBuilder setTitleText(CharSequence text) {
        float density = getContext().getResources().getDisplayMetrics().density;
        int padding = (int) (8.0f * density);
        TextView tv = new TextView(getContext());
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        super.setCustomTitle(tv);
        return this;
    }

    public TitledAlertBuilder setButtonColor(int color) {
        buttonTextColor = color;
        return this;
    }

    /**
     * Plain setTitle calls are redirected so that every title uses the custom centered view.
     */
    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        return setTitleResource(titleId);
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        return setTitleText(title);
    }

    @Override
    public AlertDialog show() {
        // Styling has to follow super.show(), because the message view and the buttons are only
        // created then.
        AlertDialog dialog = super.show();
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            messageView.setGravity(Gravity.CENTER);
        }
        // getButton returns null for a button that was never set, hence the checks below; the
        // neutral button is left unstyled.
        Button yesView = dialog.getButton(Dialog.BUTTON_POSITIVE);
        Button noView = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        if (yesView != null) {
            yesView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            if (buttonTextColor != null) {
                yesView.setTextColor(buttonTextColor);
            }
        }
        if (noView != null) {
            noView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            if (buttonTextColor != null) {
                noView.setTextColor(buttonTextColor);
            }
        }
        return dialog;
    }
}
