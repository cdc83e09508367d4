/*
 * Shows the device's sleep timer as an arc and a number, and tapping the number moves to the next
 * preset. When the device is ready, the arc gets the light-style circle, progress equal to the
 * minutes remaining and a maximum equal to the preset minutes. The label shows the minutes
 * elapsed. Later status events refresh only the part that changed; a new preset resets progress to
 * zero and shows the preset minutes. A sleep-timer tip is created once, shown on ready, hidden
 * when a preset is tapped and dismissed on stop. Back and the close button both go to the screen
 * navigateToCurrent picks for the device.
 */
package com.obmelio.jp.bleapp.view.main;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.control.DapDevice.StatusType;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightStyle;
import com.obmelio.jp.bleapp.control.SleepTimerStatusHandler.SleepTimerPreset;
import static com.obmelio.jp.bleapp.LogConfig.LogChannel.appTag;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.tips.TipManager;
import com.obmelio.jp.bleapp.view.widget.ArcView;
import com.obmelio.pioneer.scsapp.R;

import java.util.Locale;

/**
 * Activity to show and change the sleep timer.
 */
public final class SleepTimerActivity extends BaseDeviceActivity {
    // UI Members.
    private ArcView arcView;
    private TextView timerValue;
    private TipManager tipManager;
    private TipManager.TipHandle tipView;
    private FrameLayout tipsFrame;

    /*************************************************************************
     * Methods
     *************************************************************************/

    /**
     * Creates the tip manager and its handle once.
     */
    private void setupTips() {
        // Creates the manager and handle only on the first call, so later onDeviceReady calls on
        // each restart reuse them. tipsFrame must already be found in onSetup.
        if(tipManager==null) {
            tipManager = new TipManager(this);
            tipView = tipManager.new TipHandle(AppServices.BleFeature.SLEEP_TIMER, tipsFrame);
        }
    }

    /**
     * Shows the tips view if ready.
     */
    private void showTips() {
        // Checks the manager but shows through the handle; setupTips always assigns the two
        // together.
        if(tipManager!=null) {
            tipView.show();
        }
    }

    /**
     * Dismisses the tip on stop, whereas a preset tap calls hide(true) on it.
     */
    private void hideTips() {
        if(tipView!=null) {
            tipView.dismiss();
        }
    }
    /*************************************************************************
     * Methods - Refresh
     *************************************************************************/

    /**
     * Refreshes the timer status.
     */
    private void refreshTimerStatus() {
        // Retrieve new sleep timer minutes.
        int newTimer = device.getDeviceState().getSleepTimer().getMinutes();

        // Update status.
        arcView.setProgressAndMax(0, newTimer);

        // Update text.
        timerValue.setText(String.format(Locale.getDefault(), "%d", newTimer));
    }

    /**
     * Refreshes the elapsed time.
     */
    private void refreshElapsed() {
        // Retrieve new sleep timer elapsed.
        int newTimer = device.getDeviceState().getSleepTimer().getMinutes();
        // The arc shows the minutes remaining while the label shows the minutes elapsed. For
        // example, a 60-minute preset with 20 elapsed gives arc progress 40 and label 20.
        int newElapsed = device.getDeviceState().getSleepTimerElapsedTime();

        // Update status.
        arcView.setProgress(newTimer-newElapsed);

        // Update text.
        timerValue.setText(String.format(Locale.getDefault(), "%d", newElapsed));

    }

    /**
     * Refreshes the light background.
     */
    private void refreshLightBackground() {
        // Retrieve new light style.
        LightStyle style = device.getDeviceState().getRaveMode().getStyle();

        // Create new drawable for selected light style.
        Drawable newBackground = ResourceProvider.getInstance().getSleepTimerCircle(style);

        // Update background.
        arcView.setBaseDrawable(newBackground);
    }

    /*************************************************************************
     * Override - BleActivity
     *************************************************************************/

    @Override
    protected void onSetup(Bundle previousState) {
        // Base setup runs first: it sets the layout and calls the overridden setupActionBar, so
        // the views looked up below already exist.
        super.onSetup(previousState);

        // Get UI references.
        arcView = (ArcView) findViewById(R.id.circle_view);
        timerValue = (TextView) findViewById(R.id.timer_value);
        timerValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Cycles Off, 30, 60, 90, then back to Off. A preset outside these four is sent
                // back unchanged.
                SleepTimerPreset currPreset = device.getDeviceState().getSleepTimer();
                SleepTimerPreset nextPreset = currPreset;
                switch (currPreset){
                    case kOff:
                        nextPreset = SleepTimerPreset.k30;
                        break;
                    case k30:
                        nextPreset = SleepTimerPreset.k60;
                        break;
                    case k60:
                        nextPreset = SleepTimerPreset.k90;
                        break;
                    case k90:
                        nextPreset = SleepTimerPreset.kOff;
                        break;
                }
                // Nothing on screen is updated here; the arc and label change in
                // onDeviceStateChanged when a SLEEP_TIMER_STATUS event arrives.
                device.setSleepTimer(nextPreset);
                if (tipView != null) {
                    tipView.hide(true);
                }
            }
        });
        // Looked up here so that setupTips, which runs later from onDeviceReady, has its
        // container.
        tipsFrame = (FrameLayout) findViewById(R.id.tips_frame);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sleep_timer;
    }

    @Override
    protected View setupActionBar() {
        // The base wires both buttons to onBackPressed. Here only the close button stays visible.
        View actionBarView = super.setupActionBar();

        // Set buttons.
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_close));

        return actionBarView;
    }

    @Override
    protected void onDeviceReady() {
        // Retrieve sleep timer information.
        int timer = device.getDeviceState().getSleepTimer().getMinutes();
        // Uses the same remaining-versus-elapsed split as refreshElapsed, but sets the background,
        // progress and maximum in one call.
        int newElapsed = device.getDeviceState().getSleepTimerElapsedTime();
        LightStyle style = device.getDeviceState().getRaveMode().getStyle();
        Drawable background = ResourceProvider.getInstance().getSleepTimerCircle(style);
        // Update background, progress and max value.
        arcView.setDrawableAndProgress(background, timer-newElapsed, timer);

        // Update minutes.
        timerValue.setText(String.format(Locale.getDefault(), "%d", newElapsed));

        setupTips();
        showTips();
    }

    @Override
    protected void onStarted() {
        appTag.info("ACTIVITY_TIMER: #################################");
        appTag.info("ACTIVITY_TIMER: onStartSafe");
        appTag.info("ACTIVITY_TIMER: #################################");
        super.onStarted();
    }
    @Override
    public void onStopped() {
        appTag.info("ACTIVITY_TIMER: #################################");
        appTag.info("ACTIVITY_TIMER: onStopSafe");
        appTag.info("ACTIVITY_TIMER: #################################");
        // Tips are dismissed before the base unregisters its listeners.
        hideTips();
        super.onStopped();
    }

    @Override
    protected void onDeviceStateChanged(StatusType state) {
        // ALERT never reaches this point because the base filters it out, and other types are
        // ignored. On LIGHT, the base has already updated its back image before this refreshes the
        // circle.
        switch (state) {
            // Handle updates.
            case SLEEP_TIMER_STATUS:
                refreshTimerStatus();
                break;
            case SLEEP_TIMER_ELAPSED:
                refreshElapsed();
                break;
            case LIGHT:
                refreshLightBackground();
                break;
        }
    }

    /*************************************************************************
     * Override - ActionBarActivity
     *************************************************************************/

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, so leaving this screen always goes to
        // navigateToCurrent's choice for the device.
        ScreenNavigator.navigateToCurrent(this, device);
    }

}
