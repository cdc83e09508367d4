/*
 * Spins a bitmap in place: a repeating timer adds 20 to the angle and invalidates, and onDraw
 * rotates the canvas about the bitmap's center before drawing it at the origin. The bitmap comes
 * from the "bar_drawable" attribute or from setDrawable. The attach listener starts the timer on
 * attach and cancels it on detach, so spinning runs only while the view is in a window.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.obmelio.jp.bleapp.util.TimerScheduler;

public class RotateView extends View {

    /* 内部変数 */
    private Bitmap bitmap;
    private TimerScheduler timer;
    /**
     * Grows by 20 per tick and is never wrapped; canvas rotation is in degrees, so 380 draws the
     * same as 20.
     */
    private int angle = 0;
    // 表示されている間だけ、タイマーを設定する
    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            onAttached(v);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            onDetached(v);
        }
    };

    /* コンストラクター */
    public RotateView(Context context) {
        super(context);
        init(context, null);
    }

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /* private */
    // 属性からdrawable_idを取得して、bitmapを生成する
    private Bitmap loadBitmap(Context context, AttributeSet attrs, String attrName) {
        // A null namespace reads the plain "bar_drawable" attribute; when it is missing the lookup
        // yields 0 and no bitmap is decoded.
        int resId = attrs.getAttributeResourceValue(null, attrName, 0);
        if (resId != 0) {
            return BitmapFactory.decodeResource(getResources(), resId);
        }
        return null;
    }

    // タイマー開始
    private void startTimer() {
        // The null check keeps repeated attaches from stacking timers; onDetached nulls the field
        // so the next attach creates a fresh one.
        if (timer == null) {
            timer = new TimerScheduler(new Handler(), 1);
            timer.scheduleRepeating(0, 50, 50, new Runnable() {
                @Override
                public void run() {
                    angle += 20f;
                    invalidateView();
                }
            });
        }
    }

    // 初期化
    private void init(Context context, AttributeSet attrs) {
        addOnAttachStateChangeListener(attachListener);
        if (attrs != null) {
            bitmap = loadBitmap(context, attrs, "bar_drawable");
        }
    }

    // 再描画しておく
    private void invalidateView() {
        invalidate();
    }

    protected void onAttached(View v) {
        startTimer();
    }

    protected void onDetached(View v) {
        if (timer != null) {
            timer.cancelAll();
            timer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        if (bitmap != null) {
            // The pivot is the bitmap's center in view coordinates because the bitmap is drawn at
            // 0,0; integer halves mean a 101x101 bitmap turns about 50,50.
            canvas.rotate(angle, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        invalidateView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bitmap == null) {
            // With no bitmap the desired size is 0, so resolveSize gives the parent's size only
            // under EXACTLY and 0 otherwise.
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int sizeW = MeasureSpec.getSize(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        int sizeH = MeasureSpec.getSize(heightMeasureSpec);

        // Example: a 120 px wide bitmap measures 80 under AT_MOST 80, 200 under EXACTLY 200, and
        // keeps 120 under UNSPECIFIED.
        if (modeW == MeasureSpec.EXACTLY) {
            //Fixed Size
            w = sizeW;
        } else if (modeW == MeasureSpec.AT_MOST) {
            //Limit size w
            w = Math.min(w, sizeW);
        }
        if (modeH == MeasureSpec.EXACTLY) {
            //Fixed Size
            h = sizeH;
        } else if (modeH == MeasureSpec.AT_MOST) {
            //Limit size h
            h = Math.min(h, sizeH);
        }
        setMeasuredDimension(w, h);
    }

    /* 機能一覧 */

    /**
     * set image as drawable resource id
     */
    public void setDrawable(int resourceID) {
        // A resource id of 0 is ignored, leaving the current bitmap in place.
        if (resourceID != 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), resourceID);
            invalidateView();
        }
    }
}
