/*
 * Playback source picker: each of four image buttons sets the device's playback source (chain,
 * Bluetooth, USB or AUX) and puts its state mode on VOLUME, then leaves through onBackPressed.
 * With no device, a tap only navigates. Back goes through ScreenNavigator.navigateToCurrent
 * instead of the default handling. The device-ready and state-change callbacks are empty, so this
 * screen ignores device updates.
 */
package com.obmelio.jp.bleapp.view.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obmelio.jp.bleapp.control.DapDevice.StatusType;
import com.obmelio.jp.bleapp.control.DeviceState.DeviceMode;
import com.obmelio.jp.bleapp.control.PlaybackSourceHandler.PlaybackSource;
import com.obmelio.jp.bleapp.LogConfig.LogChannel;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.pioneer.scsapp.R;

public final class InputSelectActivity extends BaseDeviceActivity
{
	/**
	 * Assigned in onSetup.
	 */
	ImageView chainButton;
	ImageView bluetoothButton;
	ImageView usbButton;
	ImageView auxButton;
	
	@Override
    protected int getLayoutId()
    {
		return R.layout.activity_input_select;
	}
	
	@Override
	protected View setupActionBar()
	{
		final View action_bar = super.setupActionBar();
		
		// leftButton and rightButton come from the base class and are filled by
		// super.setupActionBar.
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.VISIBLE);

		rightButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_close));
		
		return action_bar;
	}
	
	@Override
	protected void onSetup(final Bundle state) {
		super.onSetup(state);
		
		chainButton = (ImageView)findViewById(R.id.source_chain);
		bluetoothButton = (ImageView)findViewById(R.id.source_bluetooth);
		usbButton = (ImageView)findViewById(R.id.source_usb);
		auxButton = (ImageView)findViewById(R.id.source_aux);
		
		// Each listener uses the same steps. Setting the mode to VOLUME matters because
		// MainActivity.onDeviceReady picks its pager page from this mode.
		chainButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(device != null)
				{
					device.setPlaybackSource(PlaybackSource.kChain);
					device.getDeviceState().setMode(DeviceMode.VOLUME);
				}
				
				onBackPressed();
			}
		});
		
		bluetoothButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(device != null)
				{
					device.setPlaybackSource(PlaybackSource.kBluetooth);
					device.getDeviceState().setMode(DeviceMode.VOLUME);
				}

				onBackPressed();
			}
		});
		
		usbButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(device != null)
				{
					device.setPlaybackSource(PlaybackSource.kUsb);
					device.getDeviceState().setMode(DeviceMode.VOLUME);
				}

				onBackPressed();
			}
		});
		
		auxButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(device != null)
				{
					device.setPlaybackSource(PlaybackSource.kAux);
					device.getDeviceState().setMode(DeviceMode.VOLUME);
				}

				onBackPressed();
			}
		});
	}
	
    @Override
    protected void onStarted() {
        // Logs the lifecycle event and then hands over to the base class.
        LogChannel.appTag.log("ACTIVITY_INPUT: #################################");
        LogChannel.appTag.log("ACTIVITY_INPUT: onStartSafe");
        LogChannel.appTag.log("ACTIVITY_INPUT: #################################");
        super.onStarted();
    }

    @Override
    protected void onStopped() {
        LogChannel.appTag.log("ACTIVITY_INPUT: #################################");
        LogChannel.appTag.log("ACTIVITY_INPUT: onStopSafe");
        LogChannel.appTag.log("ACTIVITY_INPUT: #################################");
        super.onStopped();
    }

    @Override
    protected void onDeviceReady() {

    }

    @Override
    public void onBackPressed()
    {
    	// Does not call super; navigation is handed to ScreenNavigator with the device, which may
    	// be null.
    	ScreenNavigator.navigateToCurrent(this, device);
    }
    
    @Override
    protected void onDeviceStateChanged(final StatusType status)
    {
    	
    }
}
