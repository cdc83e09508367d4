/*
 * Draws the button's content description as centred text over the image that ImageButton has
 * already drawn. One anti-aliased paint, set up in the constructor, does the drawing.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import com.obmelio.pioneer.scsapp.R;

/** An image button that shows its content description as a word over its image. */
public class LabeledImageButton extends ImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.Text_003));
        paint.setTextAlign(Paint.Align.CENTER);
        // The size is 11 sp converted with the display metrics, so the label grows and shrinks
        // with the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            // The baseline puts the text's middle at the view's middle, since ascent is negative.
            // For example, a 48 px view with ascent -10 and descent 3 gives (48 + 10 - 3) / 2 =
            // 27.5.
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                    (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
