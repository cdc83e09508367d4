/*
 * Page for a step without a GIF: it inflates a layout with an explanation label and an image view,
 * and ignores showGif. setImage and setExplanation fill those views. Both setters do nothing until
 * createView has run, because the view fields are null before then.
 */
package com.obmelio.jp.bleapp.view.main.howto;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.pioneer.scsapp.R;

public class HowtoFinishPage extends HowtoPage {

    private TextView explainLabel;
    private ImageView imageView;

    public HowtoFinishPage(Context context) {
        super(context);
    }

    @Override
    public View createView() {
        View view = inflateLayout(R.layout.layout_howto_finish);

        explainLabel = view.findViewById(R.id.explain_label);
        imageView = view.findViewById(R.id.image_view);

        return view;
    }

    @Override
    public void showGif(String gifName, RectF frameRect, RectF referenceRect) {
        // Nothing.
    }

    @Override
    public void setImage(int drawableId, View.OnClickListener listener) {
        if (imageView != null) {
            imageView.setImageDrawable(ResourceProvider.getInstance().getDrawable(drawableId));
            // A null listener leaves any listener set earlier on the image in place.
            if (listener != null) {
                imageView.setOnClickListener(listener);
            }
        }
    }

    @Override
    public void setExplanation(String explanation) {
        if (explainLabel != null) {
            explainLabel.setText(explanation);
        }
    }
}
