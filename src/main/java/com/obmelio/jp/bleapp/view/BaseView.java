/*
 * Holds a layout inflated from a resource id and forwards that view's window attach and detach
 * events to overridable hooks. Subclasses build the view in createView by calling inflateLayout.
 */
package com.obmelio.jp.bleapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseView {
	
	private Context context;
	private View view;
	
	public BaseView(Context context){
		this.context = context;
	}
	
	public final Context getContext(){
		return context;
	}
	
	/**
	 * Each call replaces the stored view and registers the listener on the new one, so getView
	 * returns null until this has run.
	 */
	protected final View inflateLayout(int id){
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(id, null);
		view.addOnAttachStateChangeListener(attachListener);
		return view;
	}
	
	protected void onAttached(View view){
	}
	
	public final View getView(){
		return view;
	}
	
	protected void onDetached(View view){
		
	}
	
	public abstract View createView();
	
	/**
	 * Set as the instance is built, before the constructor body runs, so it is already non-null
	 * when inflateLayout registers it.
	 */
	private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener(){
		
		@Override
		public void onViewAttachedToWindow(View view) {
			onAttached(view);
		}

		@Override
		public void onViewDetachedFromWindow(View view) {
			onDetached(view);
		}
	};

}
