/*
 * Drives the volume page, where a VolumeSlideBar and a mute button mirror the device state held by
 * controller. User input goes back through controller.setVolume and controller.setMute. Device
 * updates arrive in onControlEvent, which sends each status type to one update method, while
 * syncPanels runs all of them after enabling the controls by power state. While the slider is
 * dragged, a numeric indicator is shown and then faded one second after release, using slot 0 of a
 * TimerScheduler. After the first release, each later drag swaps the tip overlay for
 * MainActivity's volume tip. Views and the debouncer are set in onCreateView, so the update
 * methods depend on it having run.
 */
package com.obmelio.jp.bleapp.view.main.control;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DeviceState;
import com.obmelio.jp.bleapp.control.LightStatusHandler;
import com.obmelio.jp.bleapp.control.MuteHandler;
import com.obmelio.jp.bleapp.control.PowerStatusHandler;
import com.obmelio.jp.bleapp.control.VolumeRangeHandler;
import com.obmelio.jp.bleapp.util.TimerScheduler;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.ViewAnimations;
import com.obmelio.jp.bleapp.view.main.MainActivity;
import com.obmelio.jp.bleapp.view.tips.TipManager;
import com.obmelio.jp.bleapp.view.widget.VolumeSlideBar;
import com.obmelio.pioneer.scsapp.R;

import java.util.Locale;

/**
 * Shows a control screen to set volume
 */
public class VolumeControlFragment extends BaseControlFragment {

    /**
     * Shown over the slider only while the device is muted and powered on.
     */
    private ImageView muteMaskView;

    /**
     * Visible while the SWIPE feature is added and gone once it is removed.
     */
    private View disableFrame;
    /**
     * Stays null until createPanels runs, so every use checks it first.
     */
    private TipManager.TipHandle volumeOverlay;

    private View indicatorFrame;
    private TextView volumeLabel;

    private VolumeSlideBar volumeSlider;
    private ImageButton muteButton;

    // Scheduler to close the indicator
    private TimerScheduler debouncer;
    // Switch for showing the volume tip in onDrag
    private boolean releasedOnce;


    /**
     * Built with no looper argument, so it posts to the thread that constructed the fragment;
     * label and indicator work is queued on it.
     */
    private Handler handler = new Handler();


    private VolumeSlideBar.ValueListener sliderListener = new VolumeSlideBar.ValueListener() {
        @Override
        public void onPress(float val) {
        }


        @Override
        public void onDrag(float val) {
            showVolumeLabel(val);

            // releasedOnce only becomes true in onRelease, so the first drag never triggers the
            // tip swap.
            if (releasedOnce) {
                if (volumeOverlay != null)
                    volumeOverlay.hide(true);

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showVolumeTip();
                }
            }
        }


        @Override
        public void onValueChanged(int val) {
            // The narrowing cast keeps the low 8 bits, so a slider value of 200 reaches setVolume
            // as (byte) -56, which has the same bit pattern 0xC8.
            controller.setVolume((byte) val);
      }


        @Override
        public void onRelease(float val) {
            // Schedules the fade before setting the flag, and the flag stays true for the life of
            // the fragment.
            hideIndicatorDelayed();
            releasedOnce = true;
            //the second and succesive drag must open the fine tune tip.
        }
    };


    /**
     * Cancels the pending fade on slot 0 first, so dragging again within a second of release keeps
     * the indicator up. The float is truncated, so 42.7 is shown as "42".
     */
    private void showVolumeLabel(final float val) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                debouncer.cancel(0);
                volumeLabel.setText(String.format(Locale.getDefault(), "%d", (int)val));
                if (indicatorFrame.getVisibility() != View.VISIBLE) {
                    indicatorFrame.setVisibility(View.VISIBLE);
                }

            }
        });
    }


    private void updateSliderTheme() {
        // Only the chill style gets the light theme; rave and any other style get the rave bar.
        if (controller.getDeviceState().getRaveMode().getStyle() == LightStatusHandler.LightStyle.kChill) {
            volumeSlider.setTheme(false);
            volumeSlider.setBarDrawable(getResources().getDrawable(R.drawable.volume_chill_base));
        } else {
            volumeSlider.setTheme(true);
            volumeSlider.setBarDrawable(getResources().getDrawable(R.drawable.volume_rave_base));
        }
    }


    private void updateVolumeRange() {

        DeviceState state = controller.getDeviceState();
        VolumeRangeHandler.VolumeRange range = state.getVolumeRange();
        // The range is applied only when min, max and step are all known and step is nonzero; a
        // step of 0 leaves the slider's range unchanged. The current level is passed along so the
        // slider can position itself within the new range.
        if (range.getMax() != DeviceState.UNSET_VALUE && range.getStep() != DeviceState.UNSET_VALUE && range.getMin() != DeviceState.UNSET_VALUE) {
            if (range.getStep() != 0) {
                volumeSlider.setRange(controller.getDeviceState().getVolumeLevel(), range.getMin(), range.getMax(), range.getStep());
            }
        }
    }


    private void updateVolumeValue() {
        DeviceState state = controller.getDeviceState();
        int val = state.getVolumeLevel();
        VolumeRangeHandler.VolumeRange range = state.getVolumeRange();

        if (val != DeviceState.UNSET_VALUE) {
            // The level is pushed only once the full range is known, so the slider is never given
            // a value before its bounds. Unlike updateVolumeRange, a step of 0 does not block
            // this.
            if (range.getMax() != DeviceState.UNSET_VALUE && range.getStep() != DeviceState.UNSET_VALUE && range.getMin() != DeviceState.UNSET_VALUE) {
                volumeSlider.setReceiveValue(val);
            }
        }
    }


    private void updateMuteState() {
        // When powered off, the button is disabled and the slider stays disabled whatever the mute
        // state is.
        boolean isActive = controller.getDeviceState().getPowerMode() == PowerStatusHandler.PowerState.kOn;

        // activate the mute button
        muteButton.setEnabled(isActive);
        switch (controller.getDeviceState().getMuteStatus()) {
            case kOn:
                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.volume_mute_on));
                // inactivate slide bar
                volumeSlider.setEnabled(false);
                // show the mute mask only when powered on
                muteMaskView.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
                break;

            case kOff:
            case kNa:
                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.volume_mute_off));
                // activate slide bar if also on
                volumeSlider.setEnabled(isActive);
                // hide the mute mask
                muteMaskView.setVisibility(View.INVISIBLE);
                break;

            // Any other mute status leaves the button image, slider and mask untouched.
            default:
                break;
        }
    }


    private void hideIndicatorDelayed() {
        handler.post (new Runnable() {
            @Override
            public void run() {
                // The fade runs 1000 ms later on slot 0, the same slot that showVolumeLabel
                // cancels, so a resumed drag stops it.
                debouncer.scheduleDelayed(0, 1000, new Runnable() {
                    @Override
                    public void run() {
                        // The view may be gone by the time the delay expires.
                        if (indicatorFrame != null) {
                            ViewAnimations.setVisibilityAfterFade(indicatorFrame, View.INVISIBLE);
                        }
                    }
                });
            }
        });
    }


    // page instantiation
    public static VolumeControlFragment newInstance(int subPage) {
        VolumeControlFragment fragment = new VolumeControlFragment();

        Bundle args = new Bundle();
        // The sub page is stored under ScreenNavigator.subPageKey for the base fragment to read.
        args.putInt(ScreenNavigator.subPageKey, subPage);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        debouncer = new TimerScheduler(new Handler(), 1);

        disableFrame = v.findViewById(R.id.disable_frame);
        muteMaskView = (ImageView) v.findViewById(R.id.mute_mask);

        indicatorFrame = v.findViewById(R.id.indicator_frame);
        volumeLabel = (TextView) v.findViewById(R.id.volume_label);

        volumeSlider = (VolumeSlideBar) v.findViewById(R.id.volume_slider);
        volumeSlider.setListener(sliderListener);
        // Fine tune starts on, and stays on until onFeatureAdded receives CONTROL_VOLUME.
        volumeSlider.setFineTune(true);

        muteButton = (ImageButton) v.findViewById(R.id.mute_button);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    // Toggles from the state last reported by the device rather than from the
                    // button image. The new state comes back later as a MUTE_STATUS event, and any
                    // other status sends nothing.
                    switch (controller.getDeviceState().getMuteStatus()) {
                        case kOn:
                            controller.setMute(false);
                            break;

                        case kOff:
                        case kNa:
                            controller.setMute(true);
                            break;
                    }
                }

            }
        });

        return v;
    }


    @Override
    protected void onControlEvent(DapDevice.StatusType type) {
        // Each status type triggers only its own update, and types not listed are ignored.
        switch (type) {
            case POWER:
                updateMuteState();
                break;

            case VOLUME_RANGE:
                updateVolumeRange();
                break;

            case VOLUME_CURRENT_STATUS:
                updateVolumeValue();
                break;

            case LIGHT:
                updateSliderTheme();
                break;

            case MUTE_STATUS:
                // Panels are refreshed before the mute controls so the tip overlay hides or shows
                // together with the new mute state.
                refreshPanels();
                updateMuteState();
                break;

        }
    }


    @Override
    public void onFeatureAdded(AppServices.BleFeature feature) {
        if (feature.equals(AppServices.BleFeature.SWIPE)) {
            if(disableFrame != null) {
                disableFrame.setVisibility(View.VISIBLE);
            }
        }

        // no fine tune while the volume tip feature is added
        if (feature.equals(AppServices.BleFeature.CONTROL_VOLUME) && volumeSlider != null) {
            volumeSlider.setFineTune(false);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_control_volume;
    }


    @Override
    protected void createPanels(TipManager manager, FrameLayout container) {
        // Creates the overlay for the CONTROL_VOLUME tip inside the container supplied by the base
        // fragment.
        volumeOverlay = manager.new TipHandle(AppServices.BleFeature.CONTROL_VOLUME, container);
    }


    @Override
    public void onAppStop() {
        // Drops any pending fade and hides the indicator at once, so it is not left showing when
        // the app returns.
        if (debouncer != null) {
            debouncer.cancelAll();
        }

        if(indicatorFrame != null) {
            indicatorFrame.setVisibility(View.INVISIBLE);
        }

        super.onAppStop();
    }


    @Override
    protected void refreshPanels() {
        if (volumeOverlay != null) {
            // When powered, the overlay shows unless the device is muted, and MainActivity's tip
            // appears once the CONTROL_VOLUME tip is no longer enabled. When not powered, both the
            // tip and the overlay are hidden.
            if (controller.getDeviceState().getPowerMode() == PowerStatusHandler.PowerState.kOn) {
                if (controller.getDeviceState().getMuteStatus() != MuteHandler.MuteState.kOn) {
                    volumeOverlay.show();
                }
                if (!AppServices.getInstance().isTipEnabled(AppServices.BleFeature.CONTROL_VOLUME) ) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showVolumeTip();
                    }
                }
            } else {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).hideVolumeTip();
                }
                volumeOverlay.hide(false);
            }
        }
    }


    @Override
    protected void stopPanels() {
        if (volumeOverlay != null) {
            volumeOverlay.dismiss();
        }
    }


    @Override
    protected void syncPanels() {
        super.syncPanels();

        boolean isActive = controller.getDeviceState().getPowerMode() == PowerStatusHandler.PowerState.kOn;
        // Enables by power first; updateMuteState then runs last and disables the slider again
        // while the device is muted.
        volumeSlider.setEnabled(isActive);
        muteButton.setEnabled(isActive);

        updateSliderTheme();
        updateVolumeRange();
        updateVolumeValue();
        updateMuteState();
    }


    @Override
    public void onFeatureRemoved(AppServices.BleFeature feature) {
        if(feature.equals(AppServices.BleFeature.SWIPE)) {
            if(disableFrame != null) {
                disableFrame.setVisibility(View.GONE);
            }
        }

        // re-enable fine tune when the volume tip feature is removed
        if(feature.equals(AppServices.BleFeature.CONTROL_VOLUME) && volumeSlider != null) {
            volumeSlider.setFineTune(true);
        }
    }


    @Override
    public DeviceState.DeviceMode getPageType() {
        // Identifies this page as the VOLUME mode to the base fragment.
        return DeviceState.DeviceMode.VOLUME;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



}
