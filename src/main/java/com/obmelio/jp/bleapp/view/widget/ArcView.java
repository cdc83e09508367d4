/*
 * Progress ring view: an optional base drawable with an arc in maskColor drawn over it, starting
 * at the top and sweeping counter-clockwise by value/maxValue of a full turn. XML attributes give
 * the drawable, colour and maximum, and turn outer_size, inner_margin and stroke_width into ratios
 * so that the arc inset and stroke width scale with the view's real size. updateBounds recomputes
 * a centred square and the arc rectangle on layout and after each setter change, then invalidates;
 * onDraw only reads those rectangles. A maxValue of 0 draws a full circle.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.obmelio.pioneer.scsapp.R;

public class ArcView extends View {

    private Drawable baseDrawable;
    private int maskColor;
    private int maxValue;
    private int value;
    private Paint paint;
    private RectF outerRect;
    private RectF innerRect;
    private float arcInsetRatio = 0.0f;
    private float strokeRatio = 0.0f;

    // コンストラクタ群
    public ArcView(Context context) {
        super(context);
        initFromAttributes(context, null);
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public ArcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    private Drawable loadDrawableAttr(Context context, AttributeSet attrs, String name) {
        // The null namespace reads the unprefixed attribute; a resource id of 0 means it is
        // absent.
        int id = attrs.getAttributeResourceValue(null, name, 0);
        if (id != 0) {
            return context.getResources().getDrawable(id);
        }
        return null;
    }

    private int loadColorAttr(Context context, AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(null, name, 0);
        if (id != 0) {
            return context.getResources().getColor(id);
        }
        return 0;
    }

    // 各種変更-progress時
    public void setProgress(int progressValue) {
        // Clamping uses the current maxValue, and bounds are recomputed only when the clamped
        // value actually changes.
        int newProgress = clampValue(progressValue);
        if (this.value != newProgress) {
            this.value = newProgress;
            updateBounds();
        }
    }

    // 描画領域の更新
    private void updateBounds() {
        Rect viewBounds = new Rect();
        getDrawingRect(viewBounds);

        // Before layout the size is zero and nothing is computed; onLayout calls this again later.
        if ((viewBounds.width() != 0) && (viewBounds.height() != 0)) {

            // View周囲の描画領域
            outerRect = new RectF(viewBounds);
            // The rectangle is cut to a centred square; for example, 200x300 gives a diff of 100,
            // so top and bottom each move 50, leaving 200x200.
            if (outerRect.height() > outerRect.width()) {
                float diff = outerRect.height() - outerRect.width();
                outerRect.top += diff / 2.0f;
                outerRect.bottom -= diff / 2.0f;

            } else if (outerRect.height() < outerRect.width()) {
                float diff = outerRect.width() - outerRect.height();
                outerRect.left += diff / 2.0f;
                outerRect.right -= diff / 2.0f;
            }

            // With no inset ratio, the arc rectangle is the square grown by 1 px on each side.
            if (arcInsetRatio == 0.0f) {
                // 境界画像外周とStroke円弧の外周が同じ位置の場合
                innerRect = new RectF(
                        outerRect.left - 1.0f, outerRect.top - 1.0f,
                        outerRect.right + 1.0f, outerRect.bottom + 1.0f);
            } else {
                // 境界画像外周とStroke円弧の外周距離があるの場合
                float inset = outerRect.width() * arcInsetRatio;
                innerRect = new RectF(
                        outerRect.left + inset, outerRect.top + inset,
                        outerRect.right - inset, outerRect.bottom - inset);
            }

            // BaseDrawablを設定
            if (this.baseDrawable != null) {
                this.baseDrawable.setBounds(
                        (int)outerRect.left, (int)outerRect.top,
                        (int)outerRect.right, (int)outerRect.bottom);
            }

            // 画面更新
            invalidate();
        }
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        addOnAttachStateChangeListener(attachListener);

        paint = new Paint();
        arcInsetRatio = 0.0f;
        strokeRatio = 0.0f;

        if (attrs != null) {
            // XMLファイルで設定された属性の場合、属性を取得
            baseDrawable = loadDrawableAttr(context, attrs, "base_drawable");
            maskColor = loadColorAttr(context, attrs, "mask_color");
            maxValue = attrs.getAttributeIntValue(null, "max_value", 0);
            value = 0;
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ArcView);
            float outerSize = ta.getDimension(R.styleable.ArcView_outer_size, 0.0f);
            float innerMargin = ta.getDimension(R.styleable.ArcView_inner_margin, 0.0f);
            float strokeWidth = ta.getDimension(R.styleable.ArcView_stroke_width, 0.0f);
            if ((strokeWidth != 0.0f) && (outerSize != 0.0f)) {
                // View自体の外周とStroke円弧の外周距離の割合
                arcInsetRatio = (innerMargin + (strokeWidth / 2.0f)) / outerSize;
                // 外周円弧に対するStrokeの太さの割合
                strokeRatio = (strokeWidth + 2.0f) / outerSize;
            }
            ta.recycle();

        } else {
            // 属性なしの場合、初期値を設定して初期化

            baseDrawable = null;
            maskColor = 0;
            maxValue = 0;
            value = 0;
        }
    }

    /**
     * Forwards attach and detach to overridable hooks, which are empty in this class.
     */
    private OnAttachStateChangeListener attachListener = new OnAttachStateChangeListener() {
		@Override
    	public void onViewAttachedToWindow(View v) {
    		ArcView.this.onAttached(v);
    	}
    	@Override
    	public void onViewDetachedFromWindow(View v) {
    		ArcView.this.onDetached(v);
    	}
    };


    protected void onAttached(View view) {
    }

    protected void onDetached(View view) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (baseDrawable != null) {
            baseDrawable.draw(canvas);
        }
        if (paint != null) {
            paint.setColor(maskColor);

            // Stroke幅の設定
            if (strokeRatio != 0.0f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(outerRect.width() * strokeRatio);
            }

            // アークの描画
            if (maxValue == 0) {
                canvas.drawArc(innerRect, -90.0f, -360.0f, false, paint);
            } else {
                // Example: value 30 and max 120 give 0.25, a quarter-turn sweep of -90 degrees
                // from the top.
                float percentage = (float)value / (float)maxValue;
                canvas.drawArc(innerRect, -90.0f, -360.0f * percentage, false, paint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBounds();
    }

    public void setProgressAndMax(int progressValue, int maxValue) {
        // A negative maximum is ignored entirely, including the progress value.
        if (maxValue < 0) {
            return;
        }

        this.maxValue = maxValue;
        // maxValue is stored first so the clamp uses the new maximum.
        this.value = clampValue(progressValue);

        updateBounds();
    }

    public void setDrawableAndProgress(
            Drawable base, int progressValue, int maxValue) {

        // The drawable is replaced even when maxValue is negative; in that case only the progress
        // update is skipped.
        if (this.baseDrawable != base) {
            this.baseDrawable = base;
        }

        if (maxValue >= 0) {
            this.maxValue = maxValue;
            this.value = clampValue(progressValue);
        }

        updateBounds();
    }

    private int clampValue(int intValue) {
        // 値の範囲チェック
        if (intValue <= 0) {
            return 0;
        } else if (intValue >= maxValue) {
            return maxValue;
        }
        return intValue;
    }

    public void setBaseDrawable(Drawable base) {
        if (this.baseDrawable != base) {
            this.baseDrawable = base;
            updateBounds();
        }
    }
}
