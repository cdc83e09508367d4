/*
 * Defines the abstract how-to page, a BaseView whose subclasses accept explanation text, a GIF
 * placed using frame and reference rectangles, and an image drawable with a click listener.
 */
package com.obmelio.jp.bleapp.view.main.howto;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import com.obmelio.jp.bleapp.view.BaseView;

public abstract class HowtoPage extends BaseView {
    public HowtoPage(Context context) {
        super(context);
    }

    public abstract void setExplanation(String explanation);
    public abstract void showGif(String gifName, RectF frameRect, RectF referenceRect);
    public abstract void setImage(int drawableId, View.OnClickListener listener);
}
