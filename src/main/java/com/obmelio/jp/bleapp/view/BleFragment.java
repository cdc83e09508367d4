package com.obmelio.jp.bleapp.view;

import android.os.Bundle;
import android.view.View;

import com.obmelio.jp.bleapp.BleApplication;

public abstract class BleFragment extends android.support.v4.app.g {
	
	protected BleApplication app;
	
	protected void onAppResume(){
	}
	
	protected void onAppPause(){
	}
	
	protected void onAppStart(){
	}
	
	protected void onAppStop(){
	}
	
	protected boolean isReady(){
		View view = m();
		if(view != null){
			if(app == null){
				app = (BleApplication)view.getContext().getApplicationContext();
			}
			if(app.getManager() != null){
				return true;
			}
		}
		return false;
	}
	
	protected void onViewReady(View view, Bundle savedInstanceState){
	}
	
	// Called by the base fragment once its view has been created.
	@Override
	public final void a(View view, Bundle savedInstanceState){
		super.a(view, savedInstanceState);
		if(isReady()){
			onViewReady(view, savedInstanceState);
		}
	}
	
	// Base fragment lifecycle callback; the hook runs after the base.
	@Override
	public final void n(){
		super.n();
		if(isReady()){
			onAppResume();
		}
	}

	// Base fragment lifecycle callback; the hook runs after the base.
	@Override
	public final void o(){
		super.o();
		if(isReady()){
			onAppPause();
		}
	}
	
	// Base fragment lifecycle callback; the hook runs before the base.
	@Override
	public final void p(){
		if(isReady()){
			onAppStart();
		}
		super.p();
	}
	

	// Base fragment lifecycle callback; the hook runs before the base.
	@Override
	public final void q(){
		if(isReady()){
			onAppStop();
		}
		super.q();
	}
}
