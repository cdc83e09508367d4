/*
 * Vertical volume slider that maps touch y positions to integer values in [minValue, maxValue] and
 * draws a bar, a limit drawable and a value drawable, the latter two fetched from
 * ResourceProvider. Press, move and release go through pressAt, dragTo and releaseAt/endDrag,
 * which set lastValue (the touch value) via setValue and notify the ValueListener, while
 * setReceiveValue sets value (the received one). A repeating animation timer moves thumbLimit, the
 * ceiling a drag may reach, and refreshes the drawables. updateDrawables computes the bounds and
 * thumb position that touch mapping reads, so it must run, as onLayout does, before touches
 * arrive.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.util.TimerScheduler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ボリューム操作UI
 */
public class VolumeSlideBar extends View {

    /**
     * バー制御リスナー
     */
    public interface ValueListener {

        /**
         * おす
         *
         * @param value 値
         */
        void onPress(float value);

        /**
         * はなす
         *
         * @param value 値
         */
        void onRelease(float value);

        /**
         * ドラッグ
         *
         * @param value 値
         */
        void onDrag(float value);

        /**
         * 値変化
         *
         * @param value 値
         */
        void onValueChanged(int value);
    }

    private Drawable barDrawable; // 背景
    private Drawable limitDrawable; // 聞こえにくい音量範囲描画用drawable
    private Drawable valueDrawable; // 現在値描画用drawable
    /**
     * Float copy of the drawing rect, set only by updateDrawables once the view has a nonzero
     * size; valueAt reads it, so it stays null until then.
     */
    private RectF bounds;
    /**
     * step is fixed at 1 by init and changes only through setRange.
     */
    private int minValue, maxValue, step; // 最小、最大値、ボリュームのステップ
    private int value; // 音量値
    private ValueListener listener;

    /**
     * True from prepareDrag until endDrag; it decides whether updateDrawables shows lastValue and
     * whether animateLimit grows or decays the limit.
     */
    private boolean dragging;
    /**
     * Created on the constructing thread; the hold-timer callback and every invalidate from
     * updateDrawables are posted through it, since a java.util.Timer task runs on its own thread.
     */
    private Handler handler;
    /**
     * Y of the thumb for the drawn value, recomputed by updateDrawables; prepareDrag maps it back
     * to a value.
     */
    private float centerPos;
    /**
     * Set at press to finger y minus thumb y and subtracted from later y values, so grabbing the
     * thumb off-center does not make the value jump. Example: thumb at 200, press at 210, a move
     * to 180 is read as 170.
     */
    private float dragOffset;

    /**
     * Value chosen by touch; null after init and setRange, meaning no touch value yet.
     */
    private Integer lastValue;

    private boolean rave = true;
    /**
     * Milliseconds after release during which the thumb keeps showing lastValue before falling
     * back to value; 0 or less means no hold.
     */
    private int holdTime = 3 * 1000;

    private TimerScheduler animTimer;
    /**
     * Per-tick amounts by which animateLimit raises and lowers thumbLimit, set in computeLimits.
     */
    private float growStep, decayStep;
    private float minGap, maxGap, thumbLimit; // 聞こえにくい音量を明示する際の調整値

    /**
     * Raw, unclamped value under the finger; dragTo compares it with the previous one to detect a
     * change.
     */
    int targetValue;
    private Timer holdTimer, moveTimer;
    /**
     * Copied from fineTune at press and cleared as soon as a drag changes the value, so only a
     * press and release without movement nudges the value by one.
     */
    private boolean fineTuneActive;
    private boolean fineTune = false;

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
    /**
     * Values last used to fetch the drawables; updateDrawables refetches only when they differ,
     * and null forces a refetch.
     */
    private Integer lastLimit;
    private Integer lastDrawValue;
    /**
     * Counted up once per animation tick while not dragging and capped at 100; dragging and
     * setLimit reset it to 0.
     */
    private int idleCount; // リセット後の経過時間count

    // 描画更新用ロック
    private final Object lock = new Object();

    public VolumeSlideBar(Context context) {
        super(context);
        init(context, null);
    }

    public VolumeSlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VolumeSlideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Example with range -10..10: 15 gives 10, -12 gives -10, 3 stays 3; with both bounds 0 every
     * input gives 0.
     */
    private int clampValue(int newValue) {
        if (newValue <= minValue) {
            return minValue;
        }
        if (newValue >= maxValue) {
            return maxValue;
        }
        return newValue;
    }

    // 属性からdrawable_idを取得して、drawableを生成する
    private Drawable loadDrawable(Context context, AttributeSet attrs, String attrName) {
        // A null namespace reads the plain attribute name; a missing attribute yields 0 and so
        // null.
        int id = attrs.getAttributeResourceValue(null, attrName, 0);
        if (id != 0) {
            Resources resources = context.getResources();
            return resources.getDrawable(id);
        }
        return null;
    }

    // アニメーション
    private void startAnim() {
        // The null check prevents stacking timers; animateLimit and onDetached null the field when
        // they stop it, so later calls start a new one.
        if (animTimer == null) {
            animTimer = new TimerScheduler(new Handler(), 1);
            animTimer.scheduleRepeatingOnTimer(0, 20, 20, new Runnable() {
                @Override
                public void run() {
                    animateLimit();
                    updateDrawables();
                }
            });
        }
    }

    // 押下
    private void pressAt(float y) {
        // A disabled view ignores the press, though onTouchEvent still consumes the event.
        if (isEnabled()) {
            dragOffset = y - centerPos;
            // Must come before the onPress callback: it sets lastValue, which onPress unboxes.
            prepareDrag(); // プレス時にも値更新
            startAnim();
            if (moveTimer != null) {
                moveTimer.cancel();
                moveTimer = null;
            }
            if (listener != null) { // プレスする場合コールバックする
                listener.onPress(lastValue);
            }
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // タイマー設定
        addOnAttachStateChangeListener(attachListener);
        // 属性から一部変数を取得
        if (attrs != null) {
            barDrawable = loadDrawable(context, attrs, "bar_drawable");
            limitDrawable = loadDrawable(context, attrs, "limit_drawable");
            valueDrawable = loadDrawable(context, attrs, "value_drawable");
            // The range is read before value so clampValue can use it; without attributes the
            // range stays 0..0 and every value clamps to 0.
            minValue = attrs.getAttributeIntValue(null, "min_value", 0);
            maxValue = attrs.getAttributeIntValue(null, "max_value", 0);
            step = 1;
            value = attrs.getAttributeIntValue(null, "value", 0);
            value = clampValue(value);
            lastValue = null;
        }
        handler = new Handler();
    }

    private void prepareDrag() {
        // Reads the value at the thumb, not at the finger, so a press alone does not change the
        // value; with the hold timer cancelled, the thumb follows lastValue from here on.
        int v = valueAt(centerPos);
        lastValue = v;
        targetValue = v;
        fineTuneActive = fineTune;
        dragging = true;
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }
    }

    // ドラッグ
    private void dragTo(float y) {
        if (dragging) {
            int v = valueAt(y - dragOffset); //      ボリューム下げ/上げから内部値を算出
            if (targetValue != v) {
                targetValue = v; //                  反応値更新
                fineTuneActive = false;
                // The value may not pass the current limit: with step 1, step / 2 is 0 in integer
                // division, so thumbLimit 12.5 and a target of 14 set 12. As animateLimit grows
                // thumbLimit by growStep per tick, a fast upward drag climbs only at that rate.
                setValue(targetValue > thumbLimit + step / 2 ? (int) (thumbLimit + step / 2) : v); //ドラッグ時設定
            }
        }
    }

    // ドラッグ終了
    private void endDrag() {
        if (!dragging) {
            return;
        }
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }
        // With holdTime 0 or less no hold timer is made and the thumb returns to value at the next
        // redraw.
        if (holdTime > 0) {
            holdTimer = new Timer();
            holdTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so the work is posted to
                    // handler; cancelling the Timer ends that thread, and clearing holdTimer lets
                    // updateDrawables switch back to showing value.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (holdTimer != null) {
                                holdTimer.cancel();
                            }
                            holdTimer = null;
                            updateDrawables();
                        }
                    });
                }
            }, holdTime);
        }
        if (listener != null) {
            listener.onRelease(lastValue);
        }
        // Cleared only after onRelease, so dragging still reads true during that callback.
        dragging = false;
    }

    // 押放下
    private void releaseAt(float y) {
        if (dragging) {
            int v = valueAt(y - dragOffset); //      内部値を算出
            targetValue = v;
            if (fineTuneActive) {
                // Fine tune after a press without movement: releasing above the thumb sets
                // targetValue + 1, below sets targetValue - 1. Example: thumb at y 200 showing 7,
                // release at 190 sets 8.
                setValue(centerPos > y ? targetValue + 1 : targetValue - 1); //反応せず、移動
            } else {
                setValue(targetValue > thumbLimit + step / 2 ? (int) (thumbLimit + step / 2) : v); //終了時設定
            }
            endDrag();
        }
    }

    // ドラッグ中の座標からボリューム値に変化
    private int valueAt(float y) {
        // Stays 0 when minValue >= maxValue. Results can lie outside the range when y is beyond
        // the bar; setValue clamps them.
        int result = 0;
        if (minValue < maxValue) {
            if (minValue == 0) {
                // Bottom maps to 0 and top to maxValue; offset is one step's height, and shifting
                // y by half of it rounds to the nearest value. Example: bar 0..300, max 30, step
                // 1: offset 10, y 145 gives 30 * (300 - 140) / 300 = 16.
                float offset = bounds.height() / (maxValue / step);
                return (int) (maxValue * (bounds.bottom - (y - offset / 2)) / bounds.height());
            } else if (maxValue == 0) {
                // Range min..0: top maps to 0 and bottom to minValue; offset is negative here
                // because minValue is.
                float offset = bounds.height() / (minValue / step);
                return (int) (minValue * (y - offset / 2 - (bounds.top)) / bounds.height());
            } else {
                // Both signs: the upper half maps 0..maxValue and the lower half 0..minValue, each
                // scaled to its own half height.
                float pos = bounds.centerY();
                if (y < pos) {
                    float offset = (pos - bounds.top) / (maxValue / step);
                    return (int) (maxValue * (pos - (y - offset / 2)) / (pos - bounds.top));
                } else {
                    float offset = (bounds.bottom - pos) / (minValue / step);
                    return (int) (minValue * ((y + (offset / 2) - pos)) / (bounds.bottom - pos));
                }
            }
        }
        return result;
    }

    // drawableに各種パラメータを反映
    private void updateDrawables() {
        if (barDrawable == null) {
            return;
        }
        // Idle (no hold timer, not dragging) this yields value, since lastValue is used only when
        // it equals value; while dragging or holding, lastValue is shown when set, else value.
        final int drawValue = (holdTimer == null && !dragging ? lastValue != null && lastValue == value
                : lastValue != null) ? lastValue : value;
        Rect bounds = new Rect();
        getDrawingRect(bounds);
        // A zero-size view keeps the previous bounds and centerPos.
        if (bounds.width() == 0 || bounds.height() == 0) {
            return;
        }
        this.bounds = new RectF(bounds);
        if (minValue == 0 && maxValue == 0) {
            centerPos = this.bounds.centerY();
        } else {
            if (minValue == 0) {
                // Inverse of valueAt. Example: bar 0..300, max 30, drawValue 10 puts the thumb at
                // 300 - 300 * 10 / 30 = 200.
                centerPos = this.bounds.bottom - this.bounds.height() * drawValue / maxValue;
            } else if (maxValue == 0) {
                centerPos = this.bounds.top + this.bounds.height() * drawValue / minValue;
            } else {
                if (drawValue < 0) {
                    // Negative values sit below the center: drawValue / minValue is positive, so
                    // the thumb moves down in proportion.
                    centerPos = this.bounds.centerY() + this.bounds.height() / 2 * drawValue / (minValue);
                } else {
                    centerPos = this.bounds.centerY() - this.bounds.height() / 2 * drawValue / (maxValue);
                }
            }
        }
        boolean invalidate = false;
        // 更新処理
        synchronized (lock) {
            // Drawables are refetched only when the truncated limit or drawValue changed; a
            // refetch replaces drawables set through attributes or setValueDrawable.
            if (lastLimit == null || lastLimit != (int) (thumbLimit + step / 2)) {
                limitDrawable = ResourceProvider.getInstance()
                        .getLoudVolumeDrawable(rave, (int) (thumbLimit + step / 2));
                invalidate = true;
            }
            if (lastDrawValue == null || lastDrawValue != drawValue) {
                valueDrawable = ResourceProvider.getInstance().getVolumeDrawable(rave, drawValue);
                invalidate = true;
            }
            lastLimit = (int) thumbLimit + step / 2;
            lastDrawValue = drawValue;
            // Bounds are set and a redraw posted only when something was refetched; the invalidate
            // goes through handler so it runs on that handler's thread whichever thread called.
            if (invalidate) {
                if (barDrawable != null) {
                    barDrawable.setBounds((int) this.bounds.left, (int) this.bounds.top, (int) this.bounds.right,
                            (int) this.bounds.bottom);
                }
                if (limitDrawable != null) {
                    limitDrawable.setBounds((int) this.bounds.left, (int) this.bounds.top, (int) this.bounds.right,
                            (int) this.bounds.bottom);
                }
                if (valueDrawable != null) {
                    valueDrawable.setBounds((int) this.bounds.left, (int) this.bounds.top, (int) this.bounds.right,
                            (int) this.bounds.bottom);
                }
                // 再描画
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }
        }
    }

    // 聞こえにくい音量の範囲計算
    private void computeLimits() {
        // Only setRange calls this. Example: range 0..60 gives growStep 0.2.
        minGap = 3;
        maxGap = 15;
        decayStep = 2;
        growStep = (maxValue - minValue) / 300f;
        float baseValue = lastValue != null && lastValue == value ? lastValue : value;
        // The larger of maxGap and baseValue + minGap: baseValue 5 gives 15, baseValue 20 gives
        // 23, and a maxValue of 20 caps that at 20.
        thumbLimit = maxGap > minGap + baseValue ? maxGap : baseValue + minGap;
        if (thumbLimit > maxValue) {
            thumbLimit = maxValue;
        }
    }

    // パラメータのアニメーション処理
    private void animateLimit() {
        if (dragging) {
            idleCount = 0;
        } else {
            if (idleCount < 100) {
                idleCount++;
            }
        }
        if (!dragging) {
            float baseValue = lastValue != null && lastValue == value ? lastValue : value;
            if (idleCount >= 100) { // リセット後100回経過してから始動
                // After 100 idle ticks the limit shrinks by decayStep per tick toward the larger
                // of maxGap and baseValue + minGap, then the timer stops. Example: 30 with base 5
                // falls 28, 26 … 16, then 14 is clamped to 15.
                if (thumbLimit > minGap + baseValue && thumbLimit > maxGap) {
                    thumbLimit -= decayStep;
                    boolean stop = false;
                    if (thumbLimit <= minGap + baseValue) {
                        thumbLimit = minGap + baseValue;
                        stop = true;
                    }
                    if (thumbLimit <= maxGap) { // 最小値は設定
                        thumbLimit = maxGap;
                        stop = true;
                    }
                    if (stop && animTimer != null) { // 最大値縮小（聞こえにくい範囲拡大）の場合
                        animTimer.cancel(0);
                        animTimer = null;
                    }
                } else {
                    if (animTimer != null) {
                        animTimer.cancel(0);
                        animTimer = null;
                    }
                }
            }
            // A limit below baseValue + minGap grows by growStep per tick, and the timer stops
            // once it reaches that floor.
            if (thumbLimit < minGap + baseValue) {
                thumbLimit += growStep;
                if (thumbLimit >= baseValue + minGap && animTimer != null) { // 最大値拡大の場合
                    animTimer.cancel(0);
                    animTimer = null;
                }
                if (thumbLimit >= maxValue) {
                    thumbLimit = maxValue;
                }
            }
        } else {
            // ドラッグ中はvalueに応じて範囲を伸ばす。
            if (targetValue > thumbLimit) {
                // While dragging the limit grows only while the finger's target is above it, which
                // is what lets dragTo raise its cap.
                thumbLimit += growStep;
            }
            if (thumbLimit > maxValue) {
                thumbLimit = maxValue;
            }
        }
    }

    // 聞こえにくい音量最大値計算
    private void setLimit(int v) {
        // Raises the limit at once to a received value, never lowers it, and restarts the 100-tick
        // wait before decay.
        idleCount = 0;
        if (v > thumbLimit) {
            thumbLimit = v;
        }
    }

    // 値セット
    private void setValue(int newValue) {
        final int v = clampValue(newValue);
        // A clamped value equal to lastValue is ignored, so moves within one value send no
        // callbacks.
        if (lastValue == null || v != lastValue) {
            lastValue = v;
            updateDrawables();
            // コールバック処理
            if (listener != null) {
                if (value != lastValue) {
                    listener.onValueChanged(lastValue);
                }
                listener.onDrag(lastValue);
            }
        }
    }

    // ライフサイクル監視
    protected void onAttached(View v) {
        startAnim();
    }

    protected void onDetached(View v) {
        if (animTimer != null) {
            animTimer.cancelAll();
            animTimer = null;
        }
    }

    /* 機能一覧 */
    // getter

    /**
     * get bar drawable
     */
    public Drawable getBarDrawable() {
        return barDrawable;
    }

    public int getHoldTime() {
        return holdTime;
    }

    /**
     * get max value
     */
    public int getMax() {
        return maxValue;
    }

    /**
     * get min value
     */
    public int getMin() {
        return minValue;
    }

    /**
     * get value drawable
     */
    public Drawable getValueDrawable() {
        return valueDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shares the lock with updateDrawables, so a frame never mixes old and new drawables;
        // drawing order puts the value drawable over the limit drawable over the bar.
        synchronized (lock) {
            if (barDrawable != null) {
                barDrawable.draw(canvas);
            }
            if (limitDrawable != null) {
                limitDrawable.draw(canvas);
            }
            if (valueDrawable != null) {
                valueDrawable.draw(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout is the first point where the drawing rect has a size, so this fills bounds and
        // centerPos before touches are mapped.
        updateDrawables();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() is not masked, so secondary-pointer actions fall to the default branch.
        // CANCEL and OUTSIDE end the drag without reading a value at the last y.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressAt(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                releaseAt(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getY());
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            case MotionEvent.ACTION_OUTSIDE:
                endDrag();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // setter

    /**
     * set bar drawable
     */
    public void setBarDrawable(Drawable drawable) {
        if (barDrawable != drawable) {
            barDrawable = drawable;
            // Nulling lastDrawValue forces updateDrawables to refetch and so to set bounds on the
            // new bar.
            lastDrawValue = null;
            updateDrawables();
        }
    }

    public void setFineTune(boolean fine) {
        // Takes effect at the next press, when prepareDrag copies it.
        fineTune = fine;
    }

    public void setHoldTime(int value) {
        holdTime = value;
    }

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    // レシーブからセットの場合。
    public void setReceiveValue(int v) {
        // Clamped first; an unchanged value does nothing, otherwise the limit is raised to it and
        // the animation restarted so the limit can decay later.
        v = clampValue(v);
        if (v != value) {
            value = v;
            setLimit(value);
            updateDrawables();
            startAnim();
        }
    }

    /**
     * set range
     */
    public void setRange(int newValue, int newMinValue, int newMaxValue, int newStep) {
        // Applied only when min, max or step differ and min <= 0 <= max with step >= 0; a call
        // with the same range and only a new value is ignored. Example: (5, -10, 10, 1) is
        // accepted, (5, 1, 10, 1) rejected.
        if (newMinValue != minValue || newMaxValue != maxValue || newStep != step) {
            if (newMinValue <= newMaxValue && newMinValue <= 0 && newMaxValue >= 0 && newStep >= 0) {
                minValue = newMinValue;
                maxValue = newMaxValue;
                step = newStep;
                value = clampValue(newValue);
                // Dropping lastValue makes updateDrawables and computeLimits use the new value.
                lastValue = null;
                computeLimits();
                updateDrawables();
            }
        }
    }

    /**
     * set theme
     */
    public void setTheme(boolean rave) {
        if (rave != this.rave) {
            // The flag reaches ResourceProvider at the next refetch, which happens when the limit
            // or the drawn value changes.
            this.rave = rave;
            updateDrawables();
        }
    }

    /**
     * set image as drawable object
     */
    public void setValueDrawable(Drawable drawable) {
        if (valueDrawable != drawable) {
            valueDrawable = drawable;
            updateDrawables();
        }
    }
}
