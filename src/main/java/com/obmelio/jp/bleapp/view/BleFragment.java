package com.obmelio.jp.bleapp.view;

import android.os.Bundle;
import android.view.View;

import com.obmelio.jp.bleapp.BleApplication;

public abstract class BleFragment extends android.support.v4.app.Fragment {
	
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
		View view = getView();
		if(view != null){
			if(app == null){
				app = (BleApplication)view.getContext().getApplicationContext();
			}
			if(app.getConnectionService() != null){
				return true;
			}
		}
		return false;
	}
	
	protected void onViewReady(View view, Bundle savedInstanceState){
	}
	
	// Called by the base fragment once its view has been created.
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		if(isReady()){
			onViewReady(view, savedInstanceState);
		}
	}
	
	// Base fragment lifecycle callback; the hook runs after the base.
	@Override
	public final void onResume(){
		super.onResume();
		if(isReady()){
			onAppResume();
		}
	}

	// Base fragment lifecycle callback; the hook runs after the base.
	@Override
	public final void onPause(){
		super.onPause();
		if(isReady()){
			onAppPause();
		}
	}
	
	// Base fragment lifecycle callback; the hook runs before the base.
	@Override
	public final void onStart(){
		if(isReady()){
			onAppStart();
		}
		super.onStart();
	}
	

	// Base fragment lifecycle callback; the hook runs before the base.
	@Override
	public final void onStop(){
		if(isReady()){
			onAppStop();
		}
		super.onStop();
	}
}
