/*
 * Base activity that runs its subclass lifecycle hooks only when the application's connection
 * service exists. Otherwise onCreate opens the startup screen and finishes instead of calling
 * onSetup. The framework callbacks are final, so subclasses must use the hooks.
 */
package com.obmelio.jp.bleapp.view;

import android.os.Bundle;

import com.obmelio.jp.bleapp.BleApplication;

public abstract class BleActivity extends android.support.v4.app.FragmentActivity {
	
	/**
	 * Set only in onCreate, and true only when onSetup has run.
	 */
	private boolean initialized = false;
	
	private boolean isAppReady(){
		return ((BleApplication)getApplication()).getConnectionService() != null;
	}
	
	protected void onSetup(Bundle savedInstanceState){
	}
	
	protected void onStarted() {
	}
	
	protected void onResumed() {
	}

	protected void onPostResumed() {
	}

	protected void onPaused() {
	}
	
	protected void onStopped() {
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without a connection service no setup happens, and finishing keeps this unprepared
		// screen from staying open.
		if(isAppReady()){
			initialized = true;
			onSetup(savedInstanceState);
		} else {
			initialized = false;
			ScreenNavigator.openStartup(this);
			finish();
		}
	}
	
	@Override
	public final void onResume(){
		super.onResume();
		// Both checks are needed: initialized confirms that onSetup ran, and isAppReady is checked
		// again on every callback, so any later hook is skipped while the service is absent.
		if(isAppReady() && initialized){
			onResumed();
		}
	}

	@Override
	public final void onPostResume(){
		super.onPostResume();
		if(isAppReady() && initialized){
			onPostResumed();
		}
	}

	@Override
	public final void onPause(){
		super.onPause();
		if(isAppReady() && initialized){
			onPaused();
		}
	}
	
	@Override
	public final void onStart(){
		super.onStart();
		if(isAppReady() && initialized){
			onStarted();
		}
	}
	

	@Override
	public final void onStop(){
		super.onStop();
		if(isAppReady() && initialized){
			onStopped();
		}
	}
}
