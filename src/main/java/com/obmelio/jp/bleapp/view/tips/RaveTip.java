/*
 * Same as ChillTip but fills tips_light_1 with RAVE, so the two differ only in that word and their
 * feature's layout.
 */
package com.obmelio.jp.bleapp.view.tips;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obmelio.jp.bleapp.view.tips.TipManager.TipEntry;
import com.obmelio.pioneer.scsapp.R;

import java.util.Locale;

public class RaveTip extends TipView {

    RaveTip(Context context, TipEntry entry, TipCallback callback) {
        super(context, entry, callback);
    }

    @Override
    public View createView() {
        View view = super.createView();
        { // set message
            TextView text = view.findViewById(R.id.explain_label);
            // If the resource has no placeholder, String.format ignores the extra argument and the
            // message shows no mode name.
            text.setText(String.format(Locale.getDefault(),
                    getContext().getString(R.string.tips_light_1),
                    "RAVE"));
        }

        return view;
    }
}
