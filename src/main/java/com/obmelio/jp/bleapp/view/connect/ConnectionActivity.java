/*
 * Drives the connection flow by swapping one fragment in fragment_container among three steps:
 * search, device list and connect. refreshState picks the step from the scanner. With Bluetooth
 * off it clears the container. With a selected device that is not disconnected, it either connects
 * or, after startup, disconnects the device. Otherwise it shows the list when any device is cached
 * or found, and the search screen when none is. Scanner callbacks and onStarted call refreshState.
 * A one-slot TimerScheduler delays the info tip and is cancelled when a device is found, when
 * scanning stops, or when the connect step begins. Back sends the task to the background instead
 * of closing the screen.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.gatt.DeviceCache;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.gatt.GattDevice;
import com.obmelio.jp.bleapp.LogConfig.LogChannel;
import com.obmelio.jp.bleapp.util.TimerScheduler;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.tips.TipManager;
import com.obmelio.pioneer.scsapp.R;

import java.util.Collection;

public final class ConnectionActivity extends BaseConnectionActivity {

    private enum ConnectionStep {
        DEVICE_SEARCH,
        DEVICE_LIST,
        DEVICE_CONNECT
    }

    private ImageButton rightButton;
    private TextView titleLabel;

    /**
     * The current step, or null when no step has been placed yet or Bluetooth is off. switchMode
     * compares against it so that a step is never replaced by itself.
     */
    private ConnectionStep mode;

    private FrameLayout tipsFrame;
    private TipManager infoView;
    private TipManager.TipHandle infoPresenter;

    /**
     * Read from the startup intent extra. A selected device that is not disconnected leads to the
     * connect step only when auto-connect is on or this flag is false.
     */
    private boolean openInfo = false;
    /**
     * Slot 0 holds the delayed info tip. The scheduler is created in onSetup with one slot.
     */
    private TimerScheduler scanTimer;

    private void stopScanTimer() {
        if (scanTimer != null) {
            // Cancels only slot 0, the pending info tip.
            scanTimer.cancel(0);
        }
    }

    private void refreshState() {
        DeviceScanner scanner = DeviceScanner.getInstance();
        if (!scanner.isEnabled()) {
            // Passing null clears the container, except for a BluetoothOffFragment, and leaves
            // mode null so the next refresh with Bluetooth enabled rebuilds a step.
            switchMode(null);
            return;
        }
        GattDevice selected = DeviceScanner.getInstance().getSelectedDevice();
        // Enters only for a selected device that is not disconnected when auto-connect is on or
        // the screen did not come from startup. For example, a connected device with auto-connect
        // off and openInfo true skips this block and goes on to the list logic.
        if (selected != null && DeviceScanner.getInstance().isEnabled() && (selected.getState() != GattDevice.ConnectionState.DISCONNECTED && (AppServices.getInstance().isAutoConnect() || !openInfo))) {
            if (ScreenNavigator.isStartupFinished()) {
                // After startup the connection is dropped, and the code falls through to choose
                // the list or search step.
                selected.disconnect();
            } else {
                showConnect();
                return;
            }
        }

        // In the connect step, ConnectingFragment moves the screen on by calling showDeviceList or
        // showSearch itself, so the choice here is skipped.
        if (mode != ConnectionStep.DEVICE_CONNECT) {
            Collection<DeviceCache.CachedDevice> list = scanner.getCachedDevices().values();
            if (list.size() != 0 || scanner.getDevices().size() != 0) {
                showDeviceList();
            } else {
                showSearch();
            }
        }
    }

    private void switchMode(ConnectionStep step) {
        // Does nothing when the requested step is already current, so repeated refreshes from
        // scanner callbacks do not recreate fragments.
        if (mode != step) {
            Fragment fragment = null;
            if (step != null) {
                switch (step) {
                    case DEVICE_SEARCH:
                        LogChannel.appTag.log("FRAGMENT <DEVICE_SEARCH>");
                        titleLabel.setText("");
                        rightButton.setVisibility(View.INVISIBLE);
                        fragment = new SearchingFragment();
                        // The search and list steps arm the info tip timer, while the connect step
                        // cancels it.
                        scheduleInfoTip();
                        break;
                    case DEVICE_LIST:
                        LogChannel.appTag.log("FRAGMENT <DEVICE_LIST>");
                        titleLabel.setText(getResources().getText(R.string.list_title));
                        rightButton.setVisibility(View.VISIBLE);
                        fragment = new DeviceListFragment();
                        scheduleInfoTip();
                        break;
                    case DEVICE_CONNECT:
                        LogChannel.appTag.log("FRAGMENT <DEVICE_CONNECT>");
                        titleLabel.setText("");
                        rightButton.setVisibility(View.INVISIBLE);
                        fragment = new ConnectingFragment();
                        stopScanTimer();
                        break;
                }
                // replace discards the previous step's fragment. Because the change is kept off
                // the back stack, Back never returns to an earlier step.
                getSupportFragmentManager().beginTransaction().disallowAddToBackStack().setTransition(0).replace(R.id.fragment_container, fragment).commit();
            } else {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (f != null) {
                    // A BluetoothOffFragment is left in place.
                    if (!(f instanceof BluetoothOffFragment)) {
                        getSupportFragmentManager().beginTransaction().remove(f).commit();
                    }
                }
            }
            // Recorded even when step is null, which is how the Bluetooth-off state is remembered.
            mode = step;
        }
    }

    private void createInfoView() {
        if (infoView == null) {
            this.infoView = new TipManager(this);
            // Created only once, together with infoView, and shown inside tipsFrame.
            this.infoPresenter = this.infoView.new TipHandle(AppServices.BleFeature.DISPLAY_INFO, tipsFrame);
        }
    }

    private void showInfo() {
        if (this.infoView != null) {
            // Works only after createInfoView has run, because that method sets infoView and
            // infoPresenter together.
            this.infoPresenter.show();
        }
    }

    private void hideInfo() {
        if (this.infoPresenter != null) {
            this.infoPresenter.dismiss();
        }
    }

    // Opens the info tips after 5 seconds, unless an activated device exists or the tips are already shown.
    private void scheduleInfoTip() {
        Collection<GattDevice> list = DeviceScanner.getInstance().getDevices().values();
        for (GattDevice device : list) {
            // Any device that has an activation result and is not legacy suppresses the tip.
            if (device.hasActivationResult() && !device.isLegacy()) {
                return;
            }
        }
        if (this.infoView != null && this.infoView.hasVisibleTip()) {
            return;
        }

        if (scanTimer != null) {
            // Cancelling first lets each call restart the countdown; for example, calls at 0 s and
            // 3 s open the tip at 8 s.
            scanTimer.cancel(0);
            scanTimer.scheduleDelayed(0, 5000, new Runnable() {
                @Override
                public void run() {
                    createInfoView();
                    showInfo();
                }
            });
        }
    }

    @Override
    protected void onSetup(Bundle savedInstanceState) {
        super.onSetup(savedInstanceState);
        mode = null;
        // The Handler posts to the looper of the thread that runs onSetup. Slot 0 is the only slot
        // this class uses.
        scanTimer = new TimerScheduler(new Handler(), 1);
        Intent intent = getIntent();
        if (intent != null) {
            // onStarted reads the extra again, so a newer intent stored by onNewIntent takes
            // effect.
            this.openInfo = intent.getBooleanExtra(ScreenNavigator.fromStartupKey, false);
        }
        tipsFrame = (FrameLayout) findViewById(R.id.tips_frame);
    }

    @Override
    public void onDeviceFound(DeviceScanner scanner, GattDevice newDevice) {
        super.onDeviceFound(scanner, newDevice);
        refreshState();
        // Runs after refreshState, because a first find that switches search to list re-arms the
        // timer through switchMode, and this call cancels it again.
        stopScanTimer();
    }

    @Override
    public void onScanChanged(DeviceScanner scanner, boolean isScanning) {
        super.onScanChanged(scanner, isScanning);
        if (isScanning) {
            scheduleInfoTip();
        } else {
            stopScanTimer();
        }
        refreshState();
    }

    @Override
    protected void onStarted() {
        LogChannel.appTag.log("ACTIVITY_CONNECT: #################################");
        LogChannel.appTag.log("ACTIVITY_CONNECT: onStartSafe");
        LogChannel.appTag.log("ACTIVITY_CONNECT: #################################");
        super.onStarted();
        Intent intent = getIntent();
        if (intent != null) {
            this.openInfo = intent.getBooleanExtra(ScreenNavigator.fromStartupKey, false);
        }
        // Reset so that refreshState rebuilds the step fragment even if it matches the old one.
        mode = null;
        refreshState();
        // May arm the timer a second time after switchMode already did. Both use slot 0, so only
        // one tip is pending.
        scheduleInfoTip();
    }

    @Override
    protected void onStopped() {
        LogChannel.appTag.log("ACTIVITY_CONNECT: #################################");
        LogChannel.appTag.log("ACTIVITY_CONNECT: onStopSafe");
        LogChannel.appTag.log("ACTIVITY_CONNECT: #################################");
        if (scanTimer != null) {
            // Cancels every slot, so no tip opens while the activity is stopped.
            scanTimer.cancelAll();
        }
        hideInfo();
        super.onStopped();
    }

    @Override
    public void onBackPressed() {
        // Keeps the activity alive in the background instead of finishing it.
        moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Reopens the info tip after recreation, using the key written in onSaveInstanceState.
            boolean infoOpen = savedInstanceState.getBoolean("INFOMATION_OPEN");
            if (infoOpen) {
                createInfoView();
                showInfo();
            }
        }
        if (scanTimer != null) {
            // Cancels any pending delayed tip, so after a restore only a tip reopened above
            // remains.
            scanTimer.cancel(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infoView != null) {
            // Written only when the tip view exists. Otherwise the key is absent and getBoolean
            // returns false on restore.
            outState.putBoolean("INFOMATION_OPEN", infoView.hasVisibleTip());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connection;
    }

    @Override
    protected View setupActionBar() {
        View actionBar = super.setupActionBar();
        rightButton = (ImageButton) actionBar.findViewById(R.id.right_button);
        titleLabel = (TextView) actionBar.findViewById(R.id.title_label);
        // The right button opens app info. switchMode makes it visible only in the device list
        // step.
        rightButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_info));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenNavigator.openAppInfo(ConnectionActivity.this);
            }
        });
        return actionBar;
    }

    // Internal use

    public void showSearch() {
        if (mode != ConnectionStep.DEVICE_SEARCH) {
            switchMode(ConnectionStep.DEVICE_SEARCH);
        }
    }

    public void showConnect() {
        if (mode != ConnectionStep.DEVICE_CONNECT) {
            GattDevice device = DeviceScanner.getInstance().getSelectedDevice();
            // Starts connecting the selected device, then shows ConnectingFragment, which follows
            // its state changes.
            device.connect();
            switchMode(ConnectionStep.DEVICE_CONNECT);
        }
    }

    public void showDeviceList() {
        if (mode != ConnectionStep.DEVICE_LIST) {
            switchMode(ConnectionStep.DEVICE_LIST);
        }
    }
}
