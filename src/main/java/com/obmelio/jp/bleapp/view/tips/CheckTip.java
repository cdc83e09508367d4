/*
 * Tip whose layout has a check box. Tapping the backdrop closes it and keeps the tip enabled. OK
 * closes it and disables the feature's tip only when the box is checked.
 */
package com.obmelio.jp.bleapp.view.tips;

import android.content.Context;
import android.view.View;

import com.obmelio.jp.bleapp.view.tips.TipManager.TipEntry;
import com.obmelio.pioneer.scsapp.R;

public class CheckTip extends TipView {

    CheckTip(Context context, TipEntry entry, TipCallback callback) {
        super(context, entry, callback);
    }

    @Override
    public View createView() {
        View view = super.createView();
        View frame = view.findViewById(R.id.root_frame);
        final View check = view.findViewById(R.id.check_button);
        View ok = view.findViewById(R.id.ok_button);

        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(false);
            }
        });

        // Reset on every createView so a rebuilt tip starts unchecked; the view's selected state
        // serves as the check mark.
        check.setSelected(false);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check.setSelected(!check.isSelected());
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(check.isSelected());
            }
        });
        return view;
    }
}
