/*
 * Abstract base for device control pages. On resume it takes the scanner's selected device as its
 * DapDevice, registers for that device's status changes and for the activity's page and state
 * callbacks, then syncs its panels. On stop it stops the panels and unregisters again. While a
 * controller is held, PAGE and POWER changes refresh the panels if the device mode equals the
 * subclass's page type; otherwise they stop the panels and advance the tip manager. Every status
 * change then goes to onControlEvent. Subclasses supply the layout, panel creation, refresh, stop
 * and event handling.
 */
package com.obmelio.jp.bleapp.view.main.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.view.BleFragment;
import com.obmelio.jp.bleapp.view.main.MainActivity;
import com.obmelio.jp.bleapp.view.tips.TipManager;
import com.obmelio.pioneer.scsapp.R;

/**
 *
 * Base control Fragment, with handling for device control messages.
 */
public abstract class BaseControlFragment extends BleFragment implements
        DapDevice.StatusListener,
        TipManager.StateListener,
        MainActivity.PageListener {

    /**
     * Set in onAppResume from the scanner's selected device, so it is null until the first resume.
     */
    DapDevice controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean handleBackPressed() {
        // Reports the back press as not handled.
        return false;
    }

    abstract protected int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                getLayoutId(),
                null);
        // The subclass layout must contain a FrameLayout with id tips_frame; panels are created in
        // it only when the fragment is attached, and the activity must be a MainActivity for the
        // cast.
        FrameLayout tipsLayout = (FrameLayout) view.findViewById(R.id.tips_frame);
        if (getActivity() != null) {
            createPanels(((MainActivity) getActivity()).getTipManager(), tipsLayout);
        }
        return view;
    }

    protected abstract void createPanels(TipManager tipManager, FrameLayout layout);

    @Override
    protected void onAppResume() {
        // The cast requires the selected device to be a DapDevice. Listeners are registered before
        // syncPanels reads the current device state.
        controller = (DapDevice) DeviceScanner.getInstance().getSelectedDevice();
        controller.addStatusListener(this);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.addPageListener(this);
            activity.addStateListener(this);
        }
        syncPanels();
    }

    @Override
    public void onAppStop() {
        stopPanels();
        // If the device has left this page's mode by the time the page stops, the tip manager
        // moves on to its next tip.
        if (getActivity() != null && controller.getDeviceState().getMode() != getPageType()) {
            ((MainActivity) getActivity()).getTipManager().showNextTip();
        }
        if (controller != null) {
            controller.removeStatusListener(this);
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.removePageListener(this);
            activity.removeStateListener(this);
        }
    }

    @Override
    public void onStatusChanged(DapDevice device, DapDevice.StatusType statusType) {
        if (controller != null) {
            switch(statusType) {
                case PAGE:
                case POWER:
                    // For example, a power-off or a switch to another page changes the mode, so
                    // the panels stop and the next tip is shown instead of refreshing.
                    if (controller.getDeviceState().getMode() == getPageType()) {
                        refreshPanels();
                    } else { // if power-off or page change
                        stopPanels();
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).getTipManager().showNextTip();
                        }
                    }
                    break;
            }
            // Runs for every status type, PAGE and POWER included, after the panel handling above.
            onControlEvent(statusType);
        }
    }

    protected abstract void onControlEvent(DapDevice.StatusType statusType);

    protected void syncPanels() {
        // Panels are refreshed only while the device reports this page's mode; otherwise they are
        // left untouched.
        if (controller.getDeviceState().getMode() == getPageType()) {
            refreshPanels();
        }
    }

    protected abstract void refreshPanels();

    protected abstract void stopPanels();

    @Override
    public void onFeatureAdded(AppServices.BleFeature feature) {
        // overridable
    }

    @Override
    public void onFeatureRemoved(AppServices.BleFeature feature) {
        // overridable
    }
}
