/*
 * Small animation helpers built on ValueAnimator: alpha fades, horizontal slides through
 * translationX, and background colour changes. Every animator runs with a linear interpolator and
 * starts from the view's current value, so its duration stays the same however far it has to move.
 * The public helpers use 200 ms, except slideToWithDuration. An optional AnimationCallback is
 * reported through CallbackListener: true when the animator ends and false when it is cancelled.
 * swapViews combines two slides to replace one child of a FrameLayout with another.
 */
package com.obmelio.jp.bleapp.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public final class ViewAnimations {
	
	//--------------------------------------------------
	// アニメーション基本関数
	//--------------------------------------------------
	/**
	 * アルファアニメーションです.
	 * @param view Viewクラス.
	 * @param duration 再生間隔.
	 * @param nextAlpha 最終α値.
	 * @param callback コールバック.
	 * @return アニメーションクラス.
	 */
	private static Animator createAlphaAnimator(final View view, int duration, float nextAlpha, AnimationCallback callback){
		
		// Starting from getAlpha means a view at 0.4 fading to 0 covers only 0.4 in the same 200
		// ms that a full fade would take.
		final ValueAnimator animator = ValueAnimator.ofFloat(view.getAlpha(), nextAlpha);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setAlpha((Float) animator.getAnimatedValue());
			}
		});
		
		configureAnimator(animator, duration, callback);
		return animator;
	}
	
	/**
	 * カラーアニメーションです.
	 * @param view Viewクラス.
	 * @param duration 再生間隔.
	 * @param currentColor 現在の色.
	 * @param nextColor 最終色.
	 * @param callback コールバック.
	 * @return アニメーションクラス.
	 */
	private static Animator createColorAnimator(final View view, int duration, int currentColor, int nextColor, AnimationCallback callback){
		
		// ArgbEvaluator interpolates alpha, red, green and blue separately, so the value halfway
		// between two colours is the midpoint of each channel.
		final ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, nextColor);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				view.setBackgroundColor((Integer) animator.getAnimatedValue());
			}
		});
		
		configureAnimator(animator, duration, callback);
		return animator;
	}
	
	/**
	 * アニメーション間隔を設定します.
	 * @param animator アニメーションクラス
	 * @param duration 再生間隔.
	 * @param callback コールバック.
	 */
	private static void configureAnimator(ValueAnimator animator, int duration, AnimationCallback callback){
		
		// A listener is added only for a non-null callback, which is why CallbackListener can call
		// it without checking.
		if(callback != null){
			animator.addListener(new CallbackListener(callback));
		}
		animator.setDuration(duration);
		animator.setInterpolator(new LinearInterpolator());
	}
	
	
	//--------------------------------------------------
	// アニメーション派生関数
	//--------------------------------------------------
	/**
	 * フェードのアニメーションです.
	 * @param view Viewクラス.
	 * @param alpha 最終α値.
	 * @param callback コールバック.
	 */
	public static void fadeTo(final View view, float alpha, AnimationCallback callback){
		Animator animator = createAlphaAnimator(view, 200, alpha, callback);
		animator.start();
	}
	
	/**
	 * フェードアウトのアニメーションです.
	 * @param view Viewクラス
	 * @param visibility 表示状態.
	 */
	public static void setVisibilityAfterFade(final View view, final int visibility){
		// Only a VISIBLE view is faded; any other view is left as it is, and the visibility
		// argument is not applied.
		if(view.getVisibility() == View.VISIBLE){
			fadeTo(view, 0f, new AnimationCallback(){
				@Override public void onFinished(boolean completed){
					view.setVisibility(visibility);
					// Alpha is reset to 1 after the visibility change, so the view is opaque the
					// next time it is shown.
					view.setAlpha(1);
				}
			});
		}
	}
	
	
	
	
	//--------------------------------------------------
	// スライド処理
	//--------------------------------------------------

	/**
	 * 指定ピクセルまでスライドします.
	 * @param view Viewクラス.
	 * @param duration 再生間隔.
	 * @param newX 移動位置.
	 * @param callback コールバック.
	 */
	public static void slideToWithDuration(final View view, int duration, int newX, AnimationCallback callback){
		Animator animator = createSlideAnimator(view, duration, newX, callback);
		animator.start();
	}
	
	/**
	 * 指定ピクセルまでスライドします.
	 * 再生間隔はデフォルト(200ms)
	 * @param view Viewクラス.
	 * @param newX 移動位置.
	 * @param callback コールバック.
	 */
	public static void slideTo(final View view, int newX, AnimationCallback callback){
		slideToWithDuration(view, 200, newX, callback);
	}
	
	/**
	 * 前Viewと新Viewをスライドで入れ替えます.
	 * @param parentView 親Viewクラス.
	 * @param oldView 前Viewクラス.
	 * @param newView 新Viewクラス.
	 * @param slideUp アニメーションの向き.
	 * @param callback コールバック.
	 */
	public static void swapViews(final FrameLayout parentView, final View oldView, final View newView, final boolean slideUp, final AnimationCallback callback){
		// With slideUp and a parent 1080 px wide, the old view moves to -1080 and the new one
		// starts at +1080. Otherwise the signs are swapped.
		int oldNewX = slideUp ? -parentView.getWidth(): parentView.getWidth();
		int newNewX = slideUp ? parentView.getWidth(): -parentView.getWidth();
		
		// The positions are set only once ViewUtils.onLayoutOnce calls back for the new view.
		ViewUtils.onLayoutOnce(newView, new ViewUtils.LayoutCallback(){
			@Override
			public void onLaidOut() {
				newView.setX(newNewX);
				slideTo(oldView, oldNewX, new AnimationCallback(){
					@Override
					public void onFinished(boolean completed) {
						// The old view is removed from the parent when its slide ends or is
						// cancelled.
						parentView.removeView(oldView);
					}
				});
				// The caller's callback is tied only to the new view's slide, which moves it to
				// translation 0.
				slideTo(newView, 0, new AnimationCallback(){
					@Override
					public void onFinished(boolean completed) {
						if (callback != null) {
							callback.onFinished(completed);
						}
					}
				});
			}
		});
	}
	
	
	private static Animator createSlideAnimator(final View view, int duration, int newX, AnimationCallback callback){
		
		// The starting translationX is cut to an int, so 12.7 starts the slide at 12.
		final ValueAnimator animator = ValueAnimator.ofInt((int)view.getTranslationX(), newX);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				view.setTranslationX((Integer)animator.getAnimatedValue());
			}
		});
		
		configureAnimator(animator, duration, callback);
		return animator;
	}
	
	
	
	//--------------------------------------------------
	// 色変更系
	//--------------------------------------------------
	
	/**
	 * 背景色を変更します.
	 * @param view Viewクラス
	 * @param color 最終色.
	 * @param callback コールバック.
	 */
	public static void changeBackgroundColor(final View view, int color, AnimationCallback callback){
		Animator animator = createBackgroundAnimator(view, 200, color, callback);
		animator.start();
	}
	
	private static Animator createBackgroundAnimator(final View view, int duration, int nextColor, AnimationCallback callback){
		
		int currentColor = Color.TRANSPARENT;
		Drawable drawable = view.getBackground();

        // Only a drawable whose class is exactly ColorDrawable supplies a start colour; a
        // subclass, or any other drawable, starts the fade from transparent.
        if(drawable != null && drawable.getClass().equals(ColorDrawable.class)){
            currentColor = ((ColorDrawable) drawable).getColor();
        }
		
		return createColorAnimator(view, duration, currentColor, nextColor, callback);
	}
	
	
	
	//--------------------------------------------------
	// Listener定義
	//--------------------------------------------------
	public interface AnimationCallback{
		void onFinished(boolean completed);
	}
	
	private static class CallbackListener implements Animator.AnimatorListener{
		private AnimationCallback callback;
		public CallbackListener(AnimationCallback callback){
			this.callback = callback;
		}
		public void onAnimationCancel(Animator animation) {
			// ValueAnimator also calls onAnimationEnd after a cancel, so a cancelled animation
			// reports false and then true.
			callback.onFinished(false);
		}
		public void onAnimationEnd(Animator animation) {
			// An animator that runs to its end reports true once.
			callback.onFinished(true);
		}
		public void onAnimationRepeat(Animator animation) {
		}
		public void onAnimationStart(Animator animation) {
		}
	}
}
