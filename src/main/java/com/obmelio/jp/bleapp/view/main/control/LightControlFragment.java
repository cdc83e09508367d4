/*
 * Control page for the light. Each of its three buttons computes a new LightState locally (cycle
 * the level within the current style, switch style, or toggle on/off), sends it with setRaveMode,
 * and redraws. It then arms timer id 0 to re-read the device state after 3 seconds. If a LIGHT
 * status arrives while id 0 is pending, the timer is cancelled and the local state is kept.
 * Otherwise the device's state replaces the local one. Timer id 1 flashes an indicator when light
 * tips are off. While power is on, tips point to the style that is not selected.
 */
package com.obmelio.jp.bleapp.view.main.control;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DeviceState.DeviceMode;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightLevel;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightState;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightStyle;
import com.obmelio.jp.bleapp.control.PowerStatusHandler.PowerState;
import com.obmelio.jp.bleapp.util.TimerScheduler;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.ViewAnimations;
import com.obmelio.jp.bleapp.view.tips.TipManager;
import com.obmelio.pioneer.scsapp.R;

/**
 * Control page for the rave/chill light.
 */
public class LightControlFragment extends BaseControlFragment {
    ImageView raveButton, chillButton, lightButton;
    View indicatorFrame;
    TextView modeText, levelText;

    /**
     * Local copy of the light setting. Button presses change it before the device confirms, and
     * syncPanels, refreshRave or an unrequested LIGHT event overwrite it from the device state.
     */
    LightState lightState;
    /**
     * Used with id 0 for the post-press resync and id 1 for the indicator fade.
     */
    private TimerScheduler scheduler;
    private TipManager.TipHandle raveTip, chillTip;

    /**
     * The sub page is stored in the arguments under ScreenNavigator.subPageKey.
     */
    public static LightControlFragment newInstance(int subPage) {
        LightControlFragment fragment = new LightControlFragment();
        Bundle args = new Bundle();
        args.putInt(ScreenNavigator.subPageKey, subPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_control_light;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A Handler created here is bound to the looper of the thread running onCreateView, so
        // scheduled runnables post back to that thread.
        scheduler = new TimerScheduler(new Handler(), 2);
        raveButton = (ImageView) view.findViewById(R.id.light_rave);
        chillButton = (ImageView) view.findViewById(R.id.light_chill);
        indicatorFrame = view.findViewById(R.id.indicator_frame);
        modeText = (TextView) view.findViewById(R.id.light_type);
        levelText = (TextView) view.findViewById(R.id.light_level);
        lightButton = (ImageView) view.findViewById(R.id.light_button);
        raveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    // Pressing the button for the current style cycles its level, for example rave
                    // kHi to rave kMid. Pressing it from chill switches to rave, for example chill
                    // kLo to rave kLo, or chill kOff to rave kHi.
                    lightState = (lightState.getStyle() == LightStyle.kRave) ?
                            cycleLevel(lightState) :
                            toggleMode(lightState);
                    controller.setRaveMode(lightState);
                    refreshLightView();
                    // Cancelling before scheduling restarts the 3-second window on every press, so
                    // refreshRave runs 3 s after the last press unless a LIGHT event cancels it
                    // first.
                    scheduler.cancel(0);
                    scheduler.scheduleDelayed(0, 3000, refreshRave);
                    flashIndicator();
                }
            }
        });
        chillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    lightState = (lightState.getStyle() == LightStyle.kChill) ?
                            cycleLevel(lightState) :
                            toggleMode(lightState);
                    refreshLightView();
                    controller.setRaveMode(lightState);
                    scheduler.cancel(0);
                    scheduler.scheduleDelayed(0, 3000, refreshRave);
                    flashIndicator();
                }
            }
        });

        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    // kOff becomes kHi and any other level becomes kOff; the style is kept.
                    lightState = togglePower(lightState);
                    refreshLightView();
                    controller.setRaveMode(lightState);
                    scheduler.cancel(0);
                    scheduler.scheduleDelayed(0, 3000, refreshRave);
                    flashIndicator();
                }
            }
        });
        return view;
    }

    @Override
    protected void onControlEvent(DapDevice.StatusType statusType) {
        switch(statusType) {
            case LIGHT:
                // A pending id 0 means a press is waiting for its device echo. The echo is not
                // copied into lightState; only the tip for the style the device now reports is
                // hidden.
                if (scheduler != null && scheduler.isScheduled(0)) {
                    scheduler.cancel(0);
                    if (controller.getDeviceState().getRaveMode().getStyle() == LightStyle.kRave) {
                        if (raveTip != null) {
                            raveTip.hide(true);
                        }
                    } else {
                        if (chillTip != null) {
                            chillTip.hide(true);
                        }
                    }
                } else {
                    // No press pending, so the change came from the device and is adopted as is.
                    lightState = controller.getDeviceState().getRaveMode();
                    refreshLightView();
                }
                // Tips are re-evaluated in both branches.
                refreshPanels();
                break;
        }
    }

    @Override
    protected void createPanels(TipManager tipManager, FrameLayout frame) {
        // Both tips share the page's tips frame.
        raveTip = tipManager.new TipHandle(AppServices.BleFeature.CONTROL_LIGHT_RAVE, frame);
        chillTip = tipManager.new TipHandle(AppServices.BleFeature.CONTROL_LIGHT_CHILL, frame);
    }

    @Override
    public void onAppStop() {
        if (scheduler != null) {
            // Pending timer work is cancelled before the base class stops panels and unregisters.
            scheduler.cancelAll();
        }
        super.onAppStop();
    }

    /**
     * Runs when no LIGHT event cancelled id 0 within 3 seconds; the device's reported state then
     * replaces the locally guessed one.
     */
    Runnable refreshRave = new Runnable() {
        @Override
        public void run() {
            lightState = controller.getDeviceState().getRaveMode();
            refreshLightView();
        }
    };

    @Override
    protected void refreshPanels() {
        // Does nothing until createPanels has built both tips.
        if (chillTip != null && raveTip != null) {
            // With power off, both tips are hidden.
            if (controller.getDeviceState().getPowerMode() == PowerState.kOn) {
                // show the tip for the style that is not currently selected
                if (controller.getDeviceState().getRaveMode().getStyle() == LightStyle.kRave) {
                    raveTip.hide(false);
                    chillTip.show();
                } else {
                    chillTip.hide(false);
                    raveTip.show();
                }
            } else {
                chillTip.hide(false);
                raveTip.hide(false);
            }
        }
    }

    @Override
    protected void syncPanels() {
        // The base refreshes panels only when the mode matches, but the light view is redrawn from
        // the device on every sync.
        super.syncPanels();
        lightState = controller.getDeviceState().getRaveMode();
        refreshLightView();
    }


    @Override
    protected void stopPanels() {
        if (raveTip != null) {
            raveTip.dismiss();
        }
        if (chillTip != null) {
            chillTip.dismiss();
        }
    }

    /**
     * True if either the rave or the chill tip is enabled.
     */
    private boolean isLightTipEnabled() {
        return AppServices.getInstance().isTipEnabled(AppServices.BleFeature.CONTROL_LIGHT_RAVE)
                || AppServices.getInstance().isTipEnabled(AppServices.BleFeature.CONTROL_LIGHT_CHILL);
    }

    private void flashIndicator() {
        // The indicator flashes only when both light tips are disabled. It is shown at once and
        // faded to invisible after 1 s; cancelling id 1 first restarts that second on rapid
        // presses.
        if (!isLightTipEnabled()) {
            scheduler.cancel(1);
            indicatorFrame.setVisibility(View.VISIBLE);
            scheduler.scheduleDelayed(1, 1000, new Runnable() {
                @Override
                public void run() {
                    if (indicatorFrame != null) {
                        ViewAnimations.setVisibilityAfterFade(indicatorFrame, View.INVISIBLE);
                    }
                }
            });
        }
    }

    private void refreshLightView() {
        LightStyle style = lightState.getStyle();
        LightLevel level = lightState.getLevel();
        // Both button backgrounds depend on the combined style and level, so both are redrawn on
        // every change.
        raveButton.setBackground(ResourceProvider.getInstance().getRaveLightDrawable(style, level));
        chillButton.setBackground(ResourceProvider.getInstance().getChillLightDrawable(style, level));
        switch (level) {
            case kHi:
                levelText.setText(ResourceProvider.getInstance().getString(R.string.light_high));
                break;
            case kMid:
                levelText.setText(ResourceProvider.getInstance().getString(R.string.light_mid));
                break;
            case kLo:
                levelText.setText(ResourceProvider.getInstance().getString(R.string.light_low));
                break;
            case kOff:
                levelText.setText(ResourceProvider.getInstance().getString(R.string.light_off));
                break;
        }
        if (style == LightStyle.kRave) {
            modeText.setText("RAVE");
        } else {
            modeText.setText("CHILL");
        }
        // Level kOff shows the light_on drawable and every other level shows light_off, matching
        // togglePower's switch between kOff and kHi.
        if (level == LightLevel.kOff) {
            lightButton.setImageDrawable(ResourceProvider.getInstance().getDrawable(R.drawable.light_on));
        } else {
            lightButton.setImageDrawable(ResourceProvider.getInstance().getDrawable(R.drawable.light_off));
        }
    }

    /**
     * Cycles kHi to kMid, kLo, kOff and back to kHi; the style is unchanged.
     */
    private LightState cycleLevel(LightState state) {
        LightStyle style = state.getStyle();
        LightLevel level = state.getLevel();
        switch(level) {
            case kHi: level = LightLevel.kMid; break;
            case kMid: level = LightLevel.kLo; break;
            case kLo: level = LightLevel.kOff; break;
            case kOff: level = LightLevel.kHi; break;
        }
        return LightState.fromStyleAndLevel(style, level);
    }

    /**
     * Swaps rave and chill. A kOff level becomes kHi so that switching style turns the light on;
     * other levels carry over, for example rave kMid to chill kMid.
     */
    private LightState toggleMode(LightState state) {
        LightStyle style = state.getStyle();
        LightLevel level = state.getLevel();
        style = (style == LightStyle.kRave) ? LightStyle.kChill : LightStyle.kRave;
        level = (level == LightLevel.kOff) ? LightLevel.kHi : level;
        return LightState.fromStyleAndLevel(style, level);
    }

    private LightState togglePower(LightState state) {
        LightStyle style = state.getStyle();
        LightLevel level = state.getLevel();
        level = (level == LightLevel.kOff) ? LightLevel.kHi : LightLevel.kOff;
        return LightState.fromStyleAndLevel(style, level);
    }

    /**
     * The base compares this with the device mode to decide whether the panels refresh or stop.
     */
    @Override
    public DeviceMode getPageType() {
        return DeviceMode.LIGHT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
