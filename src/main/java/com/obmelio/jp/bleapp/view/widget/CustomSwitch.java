/*
 * Toggle drawn from an off bar, an on bar and a thumb. A tap (on ACTION_UP) or setChecked sets
 * targetChecked and starts a repeating TimerScheduler task that calls updateThumbPosition, moving
 * thumbPosition by 0.2 toward 1 or 0. Each call resizes the bars, places the thumb, and moves the
 * clip edge so the on bar shows left of the thumb centre and the off bar right of it. When an end
 * is reached, checkedState is updated, the timer is cancelled and the listener is told. Detaching
 * cancels the timer, and attaching restarts it if an animation was under way.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obmelio.jp.bleapp.util.TimerScheduler;

/**
 * Customize Switch
 */
public class CustomSwitch extends View {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CustomSwitch customSwitch, boolean checked);
	}

    private Drawable onDrawable;
    private Drawable offDrawable;
    private Drawable thumbDrawable;

    /**
     * checkedState is the settled value; targetChecked is the end the thumb is moving toward.
     */
    private Boolean checkedState;
    private Boolean targetChecked;

    private Rect barBounds;
    private Rect onClipRect;
    private Rect offClipRect;

    private boolean animating;
    private float thumbPosition;

    private OnCheckedChangeListener listener;

    private TimerScheduler animator;

    private Drawable loadDrawableAttr(Context context, AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(null, name, 0);
        if (id != 0) {
            return context.getResources().getDrawable(id);
        }
        return null;
    }

    // コンストラクタ群
    public CustomSwitch(Context context) {
        super(context);
	    initFromAttributes(context, null);
	}

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        addOnAttachStateChangeListener(attachListener);

        if (attrs != null) {
            // XMLファイルで設定された属性の場合、属性を取得
            onDrawable = loadDrawableAttr(context, attrs, "bar_on_drawable");
            offDrawable = loadDrawableAttr(context, attrs, "bar_off_drawable");
            thumbDrawable = loadDrawableAttr(context, attrs, "thumb_drawable");
            // Returns null when the attribute is absent, which is defaulted to false below.
            checkedState = loadBooleanAttr(context, attrs, "switch_value");
        }
        if (checkedState == null) {
            checkedState = false;
        }
        targetChecked = checkedState;

        // 位置の設定
        thumbPosition = checkedState ? 1 : 0;
    }

    private OnAttachStateChangeListener attachListener = new OnAttachStateChangeListener() {
		@Override
    	public void onViewAttachedToWindow(View v) {
    		CustomSwitch.this.onAttached(v);
    	}
    	@Override
    	public void onViewDetachedFromWindow(View v) {
    		CustomSwitch.this.onDetached(v);
    	}
    };

    private Boolean loadBooleanAttr(Context context, AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(null, name, 0);
        if (id != 0) {
            return context.getResources().getBoolean(id);
        }
        return null;
    }

    protected void onAttached(View view) {
        // onDetached dropped the timer but left animating true, so the animation resumes here.
        if (animating) {
            startAnimation();
        }
    }

    protected void onDetached(View view) {
        if (animator != null) {
            animator.cancelAll();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (offDrawable != null) {
            canvas.save();
            // When disabled, the off bar is drawn unclipped and the on bar and thumb are skipped,
            // so only the off bar shows.
            if (isEnabled()) {
            // クリッピングエリアの設定
            canvas.clipRect(offClipRect, Region.Op.INTERSECT);
            }
            offDrawable.draw(canvas);
            canvas.restore();
        }
        if (onDrawable != null && isEnabled()) {
            canvas.save();
            canvas.clipRect(onClipRect, Region.Op.INTERSECT);
            onDrawable.draw(canvas);
            canvas.restore();
        }
        if (thumbDrawable != null && isEnabled()) {
            thumbDrawable.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateThumbPosition();
    }

    // タッチイベント
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
	        // All three actions are consumed so the gesture keeps arriving; the toggle happens on
	        // release wherever the finger moved.
	        case MotionEvent.ACTION_DOWN:
	            onTouchDown();
	            return true;
	        case MotionEvent.ACTION_MOVE:
	            return true;
	        case MotionEvent.ACTION_UP:
	            onTouchUp();
	            return true;
        }
		return super.onTouchEvent(ev);
	}
	private void onTouchDown() {
	}
	private void onTouchUp() {
		// Taps during an animation are ignored.
		if (!animating) {
			targetChecked = !checkedState.booleanValue();
			startAnimation();
		}
	}

	// Custom-Switchオンの状態のー設定・解除
	public void setChecked(boolean checked) {
	    // This compares against the target, not the settled state, so passing the opposite value
	    // mid-animation reverses direction on the timer that is already running.
	    if (targetChecked.booleanValue() != checked) {
	    	targetChecked = checked;
	    	startAnimation();
	    }
	}
	private void startAnimation() {
		// An existing timer means an animation is already running; only the direction changes.
		if (animator == null) {
			// アニメーションスタート
			animating = true;
			animator = new TimerScheduler(new Handler(), 1);
			animator.scheduleRepeating(0, 20, 20, new Runnable() {
				@Override
				public void run() {
					updateThumbPosition();
				}
			});
		}
	}
	/**
	 * 各種強制設定（アニメーション無し）
	 */
	public void setCheckedImmediately(boolean checked) {
	    // Both states are set together, and animating is not set, so no listener call follows.
	    targetChecked =checkedState = checked;
	    this.thumbPosition =  checkedState ? 1 : 0;
        updateThumbPosition();
	}
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}
	public void setOnDrawable(Drawable drawable) {
		if( this.onDrawable != drawable) {
			this.onDrawable = drawable;
			updateThumbPosition();
		}
	}

	private void updateThumbPosition() {
        Rect viewBounds = new Rect();
		int thumbSize;
		// Kept so the listener fires only on the call that ends an animation.
		boolean wasAnimating = animating;
        getDrawingRect(viewBounds);
        if ((viewBounds.width() != 0) && (viewBounds.height() != 0)) {

            barBounds = new Rect(viewBounds);
            offClipRect =  new Rect(barBounds);
            onClipRect = new Rect(barBounds);

            if (onDrawable != null) {
                onDrawable.setBounds(
                        barBounds.left,
                        barBounds.top,
                        barBounds.right,
                        barBounds.bottom);
            }
            if (offDrawable != null) {
            	offDrawable.setBounds(
            			barBounds.left,
            			barBounds.top,
            			barBounds.right,
            			barBounds.bottom);
            }

            // Without a thumb only the bars are sized; the position does not move.
            if (thumbDrawable == null) {
            	return;
           	}

            // Thumb位置の調整
            if (targetChecked) {
            	thumbPosition += 0.2f;
            	if (thumbPosition >= 1.0f) {
            		thumbPosition = 1.0f;
            		animating = false;
            		checkedState = true;
            		if(animator != null){
            			animator.cancelAll();
            			animator = null;
            		}
            	}
            } else {
            	thumbPosition -= 0.2f;
            	if (thumbPosition <= 0.0f) {
            		thumbPosition = 0.0f;
            		animating = false;
            		checkedState = false;
            		if(animator != null){
            			animator.cancelAll();
            			animator = null;
            		}
            	}
            }

            // Thumbのバウンド
            Rect thumbBounds = new Rect();
            thumbSize = barBounds.bottom - barBounds.top;
            // Example: a 100x40 bar gives a 40 px thumb with 60 px of travel; at 0.4 the left edge
            // is 24 and the right edge 64, with 0.5 added for rounding.
            thumbBounds.left = (int) ((double) (barBounds.left + (barBounds.width() - thumbSize) * thumbPosition) + 0.5);
            thumbBounds.right = thumbBounds.left + thumbSize;
            thumbBounds.top = barBounds.centerY() - (thumbSize / 2);
            thumbBounds.bottom = thumbBounds.top + thumbSize;

            thumbDrawable.setBounds(
                    thumbBounds.left,
                    thumbBounds.top,
                    thumbBounds.right,
                    thumbBounds.bottom);

            // 切り替わり位置
            offClipRect.left = onClipRect.right = thumbBounds.left + (thumbSize / 2);

            // 画面更新
            invalidate();

            // Listenerメソッド呼び出し
            if (wasAnimating && !animating && (listener != null) && isEnabled()) {
                listener.onCheckedChanged(this, checkedState);
            }
        }
    }

}
