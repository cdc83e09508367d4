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

    DapDevice controller;

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    abstract protected int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                getLayoutId(),
                null);
        FrameLayout tipsLayout = (FrameLayout) view.findViewById(R.id.tips_frame);
        if (f() != null) {
            createPanels(((MainActivity) f()).getTipManager(), tipsLayout);
        }
        return view;
    }

    protected abstract void createPanels(TipManager tipManager, FrameLayout layout);

    @Override
    protected void onAppResume() {
        controller = (DapDevice) DeviceScanner.getInstance().getSelectedDevice();
        controller.addInfoListener(this);
        MainActivity activity = (MainActivity) f();
        if (activity != null) {
            activity.addPageListener(this);
            activity.addStateListener(this);
        }
        syncPanels();
    }

    @Override
    public void onAppStop() {
        stopPanels();
        if (f() != null && controller.requestConnect().getMode() != getPageType()) {
            ((MainActivity) f()).getTipManager().showNextTip();
        }
        if (controller != null) {
            controller.removeInfoListener(this);
        }
        MainActivity activity = (MainActivity) f();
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
                    if (controller.requestConnect().getMode() == getPageType()) {
                        refreshPanels();
                    } else { // if power-off or page change
                        stopPanels();
                        if (f() != null) {
                            ((MainActivity) f()).getTipManager().showNextTip();
                        }
                    }
                    break;
            }
            onControlEvent(statusType);
        }
    }

    protected abstract void onControlEvent(DapDevice.StatusType statusType);

    protected void syncPanels() {
        if (controller.requestConnect().getMode() == getPageType()) {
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
