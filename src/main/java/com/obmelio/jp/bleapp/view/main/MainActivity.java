/*
 * Main control screen: a four-page ControlViewPager (volume, player, light and preset fragments,
 * indexed by DeviceMode code), a power button, a side drawer and the power and swipe tips. When
 * paging settles on a page, its mode is written into the device state and PAGE is announced. The
 * power button toggles device power and marks a power change as pending for three seconds. The
 * power state, read in onDeviceReady and on POWER changes, drives a mask, pager enabling, the
 * power icon and which tip is shown. Back closes the drawer first, then lets the current page's
 * listener handle it, then returns to the volume page.
 */
package com.obmelio.jp.bleapp.view.main;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.obmelio.jp.bleapp.AppServices.BleFeature;
import com.obmelio.jp.bleapp.control.DapDevice.StatusType;
import com.obmelio.jp.bleapp.control.DeviceState.DeviceMode;
import com.obmelio.jp.bleapp.control.PowerStatusHandler.PowerState;
import com.obmelio.jp.bleapp.LogConfig.LogChannel;
import com.obmelio.jp.bleapp.util.TimerScheduler;
import com.obmelio.jp.bleapp.util.WeakSet;
import com.obmelio.jp.bleapp.view.ViewAnimations;
import com.obmelio.jp.bleapp.view.main.control.ControlViewPager;
import com.obmelio.jp.bleapp.view.main.control.LightControlFragment;
import com.obmelio.jp.bleapp.view.main.control.PlaybackControlFragment;
import com.obmelio.jp.bleapp.view.main.control.PresetControlFragment;
import com.obmelio.jp.bleapp.view.main.control.VolumeControlFragment;
import com.obmelio.jp.bleapp.view.tips.TipManager;
import com.obmelio.jp.bleapp.view.tips.TipManager.TipHandle;
import com.obmelio.pioneer.scsapp.R;

public final class MainActivity extends BaseDeviceActivity
{
	private FrameLayout rootFrame;
	private FrameLayout sideDrawerFrame;
	private SideDrawerFragment sideDrawerFragment;
	/**
	 * Timer slot 0 clears powerPending.
	 */
	private TimerScheduler delayedTask;
	/**
	 * True for 3000 ms after a power tap while a device is present; read through isPowerPending.
	 */
	private boolean powerPending = false;
	private FrameLayout powerOffMask;
	
	private FrameLayout tipsFrame;
	private TipManager tipsManager;
	private TipHandle powerTips;
	private TipHandle volumeTips;
	
	private ControlViewPager viewPager;
	/**
	 * Holds the listeners that pages register with addPageListener, used to route back presses.
	 */
	private PageListenerList pageListeners = new PageListenerList();
	
	private static class PageListenerList extends WeakSet<PageListener>
	{
		/**
		 * The first listener whose page type code equals pagePos decides; with no match the result
		 * is false. For example, a listener reporting LIGHT handles back only while the pager
		 * shows LIGHT's code.
		 */
		public boolean handleBackPressedForPage(final int pagePos)
		{
			for(final PageListener listener : this.snapshot())
			{
				if(listener.getPageType().getCode() == pagePos)
				{
					return listener.handleBackPressed();
				}
			}
			
			return false;
		}
	}
	
	private static class PagerAdapter extends FragmentPagerAdapter
	{
		private PagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		/**
		 * The page index is read as a DeviceMode code; an index outside the four cases gives null,
		 * so getCount must stay at the number of cases.
		 */
		@Override
		public Fragment getItem(final int i) {
			switch(DeviceMode.fromCode(i))
			{
				case VOLUME:
					return VolumeControlFragment.newInstance(0);
					
				case PLAYER:
					return PlaybackControlFragment.newInstance(0);
					
				case LIGHT:
					return LightControlFragment.newInstance(0);
					
				case PRESET:
					return PresetControlFragment.newInstance(0);

				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			return 4;
		}
	}
	
	@Override
    protected int getLayoutId()
    {
		return R.layout.activity_main;
	}
	
	@Override
	protected View setupActionBar()
	{
		final View action_bar = super.setupActionBar();
		
		leftButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_sidemenu));
		
		// The left button stays hidden; sidedrawer_button toggles the drawer instead.
		leftButton.setVisibility(View.INVISIBLE);
		
		findViewById(R.id.sidedrawer_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				if(isSideDrawerOpen())
				{
					closeSideDrawer();
				}
				else
				{
					openSideDrawer(true);
				}
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				
				// Cancelling first means that a new tap restarts the three-second pending window.
				delayedTask.cancel(0);
				
				if(device != null)
		        {
					powerPending = true;
					delayedTask.scheduleDelayed(0, 3000, new Runnable() {
						@Override
						public void run() {
							powerPending = false;
						}
					});
					
		        	// kOff and kStandby turn power on and kOn turns it off; any other state only
		        	// sets the pending flag.
		        	switch(device.getDeviceState().getPowerMode())
		        	{
		        		case kOff:
		        		case kStandby:
		        			device.setPower(true);
		        			break;
		        			
		        		case kOn:
		        			device.setPower(false);
		        			break;
		        			
		        		default:
		        	}
		        }
			}
		});
		
		return action_bar;
	}
	
	@Override
	protected void onSetup(final Bundle state) {
		super.onSetup(state);
		
		// A Handler made without arguments uses the calling thread's looper, so the timer runs its
		// tasks on the UI thread.
		delayedTask = new TimerScheduler(new Handler(), 1);

		rootFrame = (FrameLayout)findViewById(R.id.root_frame);
		
		powerOffMask = (FrameLayout)findViewById(R.id.poweroff_mask);
		
		viewPager = (ControlViewPager)findViewById(R.id.view_pager);
		
		sideDrawerFrame = (FrameLayout)findViewById(R.id.sidedrawer_parent_frame);
		// Starts transparent; openSideDrawer changes it to C007, and closeSideDrawer changes it
		// back.
		sideDrawerFrame.setBackgroundColor(Color.TRANSPARENT);
		sideDrawerFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				closeSideDrawer();
			}
		});
		
		sideDrawerFragment = new SideDrawerFragment();
		// Kept off the back stack, so back does not remove the drawer; onBackPressed closes it
		// instead.
		getSupportFragmentManager().beginTransaction()
		   .disallowAddToBackStack()
		   .setTransition(FragmentTransaction.TRANSIT_NONE)
		   .replace(R.id.sidedrawer_parent_frame, sideDrawerFragment, "sidedrawer")
		   .commit();
		
		tipsFrame = (FrameLayout)findViewById(R.id.tips_frame);
		tipsManager = new TipManager(this);
		
		// Both tip handles are inner instances of tipsManager and share tipsFrame.
		powerTips = tipsManager.new TipHandle(BleFeature.POWER, tipsFrame);
		volumeTips = tipsManager.new TipHandle(BleFeature.SWIPE, tipsFrame);
		
		viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
		viewPager.setListener(pageChangeListener);
	}
	
	private ControlViewPager.PageScrollListener pageChangeListener = new ControlViewPager.PageScrollListener() {

		@Override
		public void onPageScrolled(final int position, final float positionOffset,
				final int positionOffsetPixels) {
			// Acts only once scrolling has settled on a page (offset 0). Leaving the volume page
			// hides the swipe tip, and dismisses it if hide(true) returns false. The device mode
			// then follows the page, and PAGE is announced.
			if (positionOffset == 0.0f) {
				if (volumeTips != null && DeviceMode.fromCode(position) != DeviceMode.VOLUME) {
					if (!volumeTips.hide(true)) {
						volumeTips.dismiss();
					}
				}
				device.getDeviceState().setMode(DeviceMode.fromCode(position));
				device.notifyStatus(StatusType.PAGE);
			}
		}
	};
	
    @Override
    protected void onStarted() {
		LogChannel.appTag.log("ACTIVITY_MAIN: #################################");
		LogChannel.appTag.log("ACTIVITY_MAIN: onStartSafe");
		LogChannel.appTag.log("ACTIVITY_MAIN: #################################");
        super.onStarted();
    }

    @Override
    protected void onStopped() {
        LogChannel.appTag.log("ACTIVITY_MAIN: #################################");
        LogChannel.appTag.log("ACTIVITY_MAIN: onStopSafe");
        LogChannel.appTag.log("ACTIVITY_MAIN: #################################");

		// Cancels the pending reset so it does not run after stop, and removes both tips.
		if(delayedTask != null)
		{
			delayedTask.cancelAll();
		}
		
		hideTips();
		
        super.onStopped();
    }

    @Override
    protected void onDeviceReady() {
        updatePowerIcon();

        // Off or standby shows the mask and locks paging. Any other state removes the mask, moves
        // the pager to the device's current mode page and unlocks it; for example, VOLUME set by
        // the input selector shows the volume page.
        switch(device.getDeviceState().getPowerMode())
        {
            case kOff:
            case kStandby: {
            	if(powerOffMask != null)
            	{
            		powerOffMask.setVisibility(View.VISIBLE);
            	}
                viewPager.setEnabled(false);
            } break;

            default: {
            	if(powerOffMask != null)
            	{
            		powerOffMask.setVisibility(View.GONE);
            	}

                viewPager.setCurrentItem(device.getDeviceState().getMode().getCode());
                viewPager.setEnabled(true);
            } break;
        }

        updateTipsForPower();
	}

    // region Event handlers
    
    private void updatePowerIcon() {
        rightButton.setVisibility(View.VISIBLE);
        switch(device.getDeviceState().getPowerMode()) {
            case kOff:
            case kStandby: {
                rightButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_power_off));
            } break;

            default: {
                rightButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_power_on));

            }
        }
    }

    /**
     * Power kOn hides the power tip with hide(false). Any other state hides the volume tip and
     * shows the power tip.
     */
    private void updateTipsForPower() {
        if (device.getDeviceState().getPowerMode() == PowerState.kOn)
        {
        	if(powerTips != null)
        	{
        		powerTips.hide(false);
        	}
        } else {
        	if(volumeTips != null)
        	{
        		volumeTips.hide(false);
        	}
        	if(powerTips != null)
        	{
        		powerTips.show();
        	}
        }
    }

    @Override
    protected void onDeviceStateChanged(final StatusType status) {

        // Only POWER is handled. For kOn, the power tip is hidden with the pending flag, which is
        // true only within three seconds of a tap here. States other than off, standby and on
        // enable paging without touching the mask.
        switch(status)
        {
            case POWER:
                switch(device.getDeviceState().getPowerMode())
                {
                    case kOff:
                    case kStandby: {
                        if(powerOffMask != null)
                        {
                        	powerOffMask.setVisibility(View.VISIBLE);
                        }
                        viewPager.setEnabled(false);
                    } break;

                    case kOn: {
                    	if(powerOffMask != null)
                    	{
                    		powerOffMask.setVisibility(View.GONE);
                    	}
                        if(powerTips != null)
                        {
                        	powerTips.hide(this.isPowerPending());
                        }

                        viewPager.setEnabled(true);
                    } break;
					default:
					    viewPager.setEnabled(true);
					    break;
                }
                updatePowerIcon();
                updateTipsForPower();
            break;

            default:
        }
    }
    
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    }

    @Override
    public void onBackPressed(){

    	// Order: the open drawer closes first; then the current page may take the event; off the
    	// volume page, back goes to the volume page; on it, back does nothing.
    	if(isSideDrawerOpen() == true)
        {
            closeSideDrawer();
        }
        else if((pageListeners.handleBackPressedForPage(viewPager.getCurrentItem()) == true)
            || (viewPager.getCurrentItem() == DeviceMode.VOLUME.getCode()))
        {
            // Handled by the current page, or already on the volume page
        }
        else
        {
            viewPager.setCurrentItem(DeviceMode.VOLUME.getCode());
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState)
    {
    	super.onRestoreInstanceState(inState);
    	
    	// Restores an open drawer without the slide animation, using the flag written in
    	// onSaveInstanceState.
    	if((inState != null) && (inState.getBoolean("SIDEDRAWER_OPEN") == true))
    	{
    		openSideDrawer(false);
    	}
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	outState.putBoolean("SIDEDRAWER_OPEN", isSideDrawerOpen());
    }

    // endregion Event Handlers
    
    // region Side Drawer
    
    private boolean isSideDrawerOpen()
    {
        // Open means only that the frame is VISIBLE; it turns INVISIBLE when the fade callback
        // runs, so during closing the drawer still counts as open.
        return sideDrawerFrame.getVisibility() == View.VISIBLE;
    }
    
    private void openSideDrawer(final boolean animation)
    {
        // The background colour change runs whatever the flag; the flag controls only the slide
        // from -frame width to 0, and only if the fragment view exists.
        sideDrawerFrame.setVisibility(View.VISIBLE);
		ViewAnimations.changeBackgroundColor(sideDrawerFrame, getResources().getColor(R.color.C007), null);
        if(animation == true)
        {
            final View sideDrawerView = sideDrawerFragment.getView();
            if(sideDrawerView != null)
            {
                sideDrawerView.setX(-sideDrawerFrame.getWidth());
                ViewAnimations.slideTo(sideDrawerView, 0, null);
            }
        }
    }

    void closeSideDrawer()
    {
        // Fades the background to transparent, hides the frame in the callback, and slides the
        // drawer left by its own width.
        if(isSideDrawerOpen() == true)
        {
        	ViewAnimations.changeBackgroundColor(sideDrawerFrame, Color.TRANSPARENT, new ViewAnimations.AnimationCallback() {
                    @Override
                    public void onFinished(final boolean completed) {
                        sideDrawerFrame.setVisibility(View.INVISIBLE);
                    }
                });
            
            final View sideDrawerView = sideDrawerFragment.getView();
            if(sideDrawerView != null)
            {
                ViewAnimations.slideTo(sideDrawerView, -sideDrawerView.getWidth(), null);
            }
        }
    }
    
    // endregion Side Drawer
    
    // region Tips
    
    private void hideTips()
    {
        if(powerTips != null)
        {
        	powerTips.dismiss();
        }
        if(volumeTips != null)
        {
        	volumeTips.dismiss();
        }
    }
    
    public TipManager getTipManager() {
        return tipsManager;
    }

    public void showVolumeTip(){
    	if(volumeTips != null)
    	{
    		volumeTips.show();
    	}
    }
    
    public void hideVolumeTip(){
    	if(volumeTips != null)
    	{
    		volumeTips.dismiss();
    	}
    }
    
    // endregion Tips
    
    public interface PageListener
    {
        boolean handleBackPressed();
        DeviceMode getPageType();
    }
    
    public void addStateListener(final TipManager.StateListener target){
        tipsManager.addListener(target);
    }

    public void removeStateListener(final TipManager.StateListener target){
    	tipsManager.removeListener(target);
    }
    
    public void addPageListener(final PageListener listener)
    {
    	pageListeners.add(listener);
    }
    
    public void removePageListener(final PageListener listener)
    {
    	pageListeners.remove(listener);
    }
    
    /**
     * Read by pages and by the POWER handler to tell a change from this screen's tap apart from
     * one made elsewhere.
     */
    public boolean isPowerPending(){
    	return powerPending;
    }

}
