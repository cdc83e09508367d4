/*
 * Builds a how-to page showing an explanation label and a GIF that stays hidden until showGif
 * loads one and makes it visible; setImage does nothing on this page. The fields are assigned only
 * in createView, so setter calls made before it have no effect.
 */
package com.obmelio.jp.bleapp.view.main.howto;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.obmelio.jp.bleapp.view.widget.GifView;
import com.obmelio.pioneer.scsapp.R;

public class HowtoExplainPage extends HowtoPage {

    private TextView explainLabel;
    private GifView gifView;

    public HowtoExplainPage(Context context) {
        super(context);
    }

    @Override
    public View createView() {
        View view = inflateLayout(R.layout.layout_howto_explain);

        explainLabel = view.findViewById(R.id.explain_label);
        gifView = view.findViewById(R.id.gif_view);
        // Starts hidden so no empty GIF area shows before showGif supplies an animation.
        gifView.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void setImage(int drawableId, View.OnClickListener listener) {
        // Nothing.
    }

    @Override
    public void showGif(String gifName, RectF frameRect, RectF referenceRect) {
        // The field is null until createView has run, and this check turns an earlier call into a
        // no-op.
        if (gifView != null) {
            gifView.loadGif(gifName, frameRect, referenceRect);
            gifView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setExplanation(String explanation) {
        if (explainLabel != null) {
            explainLabel.setText(explanation);
        }
    }
}
