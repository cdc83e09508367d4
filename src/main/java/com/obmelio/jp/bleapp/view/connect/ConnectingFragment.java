/*
 * Shows progress while the selected device connects, then moves the user on once the connection
 * settles. On resume it shows the device name, subscribes to connection-state and activation
 * changes, and handles the current state at once. On stop it unsubscribes before the base class
 * removes its own listeners. An ACTIVE state hands the device to ScreenNavigator.navigateToState
 * unless startup has finished. A DISCONNECTED state sends the host ConnectionActivity to its
 * device list if any device is cached or found, and to the search screen otherwise. An unrequested
 * disconnect first shows an alert, and the cancelled flag lets a user cancel skip that alert.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmelio.jp.bleapp.gatt.DeviceCache;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.gatt.GattDevice;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.LightStatusHandler;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.widget.RotateView;
import com.obmelio.jp.bleapp.view.widget.TitledAlertBuilder;
import com.obmelio.pioneer.scsapp.R;

import java.util.Collection;

public class ConnectingFragment extends BaseConnectFragment implements GattDevice.ActivationListener, GattDevice.StateListener {

    private RotateView progressBar;
    private TextView deviceNameLabel;
    private TextView activationLabel;

    /**
     * Set by the cancel button and reset on each resume. While it is true, a disconnect is handled
     * directly with no failure alert.
     */
    private boolean cancelled;

    private void handleState(GattDevice.ConnectionState state) {
        switch (state) {
            case ACTIVE:
                // The instanceof check also rejects a null device. getActivity() is null once the
                // fragment is detached, and then navigation is skipped.
                if (!ScreenNavigator.isStartupFinished() && getActivity() != null && (device instanceof DapDevice)) {
                    ScreenNavigator.navigateToState(getActivity(), device);
                }
                break;
            case DISCONNECTED:
                if (getActivity() != null) {
                    Collection<DeviceCache.CachedDevice> cached = DeviceScanner.getInstance().getCachedDevices().values();
                    // Either a cached or a currently found device is enough to show the list; for
                    // example, 0 cached and 2 found still shows it. The cast requires the host to
                    // be ConnectionActivity.
                    if (cached.size() != 0 || DeviceScanner.getInstance().getDevices().size() != 0) {
                        ((ConnectionActivity) getActivity()).showDeviceList();
                    } else {
                        ((ConnectionActivity) getActivity()).showSearch();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void handleActivation(GattDevice device) {
        switch (device.getActivation()) {
            case ACTIVATE_WAIT:
                // Devices that are not DapDevice get an empty message. For a DapDevice, the device
                // name fills the template's format slot.
                String allowMessage = (device instanceof DapDevice) ? String.format(this.getString(R.string.connect_allow_scs), device.getName()) : "";
                activationLabel.setText(allowMessage);
                activationLabel.setVisibility(View.VISIBLE);
                break;
            default:
                // INVISIBLE keeps the label's space, so the layout does not shift when the wait
                // message appears.
                activationLabel.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_connect_connecting;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout from getLayoutId and binds back_image before the
        // views below are looked up.
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        progressBar = (RotateView) fragmentView.findViewById(R.id.progress_bar);
        deviceNameLabel = (TextView) fragmentView.findViewById(R.id.device_name_label);
        activationLabel = (TextView) fragmentView.findViewById(R.id.activation_label);
        final View cancelButton = fragmentView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before disconnect, so the resulting DISCONNECTED callback sees it and skips
                // the failure alert.
                cancelled = true;
                // Disabled so that repeated taps cannot call disconnect again.
                cancelButton.setEnabled(false);
                if (device != null) {
                    device.disconnect();
                }
            }
        });

        return fragmentView;
    }

    @Override
    public void onActivationChanged(GattDevice device, GattDevice.ActivationState state) {
        handleActivation(device);
    }

    @Override
    public void onStateChanged(GattDevice device, GattDevice.ConnectionState newState) {
        // A disconnect the user did not ask for shows an alert first. Both OK and cancel then run
        // the same DISCONNECTED handling, so the screen changes only after the dialog closes.
        if (newState == GattDevice.ConnectionState.DISCONNECTED && !cancelled) {
            Activity activity = getActivity();
            if (activity != null) {
                int titleId = R.string.alert_connection_fail_title;
                // OLD_FW activation swaps the generic failure title for the update-device title.
                // Every other activation state keeps the default title.
                switch (device.getActivation()) {
                    case OLD_FW:
                        titleId = R.string.alert_update_device;
                        break;
                    default:
                        break;
                }
                String title = activity.getString(titleId);
                new TitledAlertBuilder(activity)
                        .setTitleText(title)
                        .setPositiveButton(activity.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleState(GattDevice.ConnectionState.DISCONNECTED);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // After the disconnection, return to the device list or the search screen.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                handleState(GattDevice.ConnectionState.DISCONNECTED);
                            }
                        })
                        .show();
            }
        } else {
            handleState(newState);
        }
    }

    @Override
    public void onAppResume() {
        super.onAppResume();

        cancelled = false;
        GattDevice.ConnectionState state;
        // After startup has finished, the device is not watched and is treated as disconnected,
        // which sends the host straight back to the list or search screen.
        if (device != null && !ScreenNavigator.isStartupFinished()) {
            deviceNameLabel.setText(device.getName());
            device.addStateListener(this);
            // Fills the activation label from the current state before subscribing, so it is
            // correct even if no change event follows.
            handleActivation(device);
            device.addActivationListener(this);
            state = device.getState();
        } else {
            state = GattDevice.ConnectionState.DISCONNECTED;
        }
        // Handles the current state immediately; for example, a device that is already ACTIVE
        // navigates during resume.
        handleState(state);
    }

    @Override
    public void onAppStop() {
        // Removed before super.onAppStop, which detaches the info and scanner listeners. device is
        // still set at this point because the base class never clears it.
        if (device != null) {
            device.removeStateListener(this);
            device.removeActivationListener(this);
        }

        super.onAppStop();
    }

    @Override
    protected void refreshBackImage() {
        super.refreshBackImage();

        LightStatusHandler.LightStyle style = (device != null) ? device.getDeviceState().getRaveMode().getStyle() : LightStatusHandler.LightStyle.kRave;
        // Any style other than kRave uses the chill spinner. With no device the style is kRave,
        // which gives the rave spinner.
        progressBar.setDrawable(style != LightStatusHandler.LightStyle.kRave ? R.drawable.cmn_loading_chill : R.drawable.cmn_loading_rave);
    }
}
