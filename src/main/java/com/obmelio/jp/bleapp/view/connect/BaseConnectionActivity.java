/*
 * Base for the connection activities. onSetup locks portrait, keeps the keyboard hidden, inflates
 * the subclass layout, hides the platform action bar and places a BluetoothOffFragment in the
 * fragment_bluetooth_off layer. onStarted registers with the DeviceScanner singleton and the
 * selected device, starts a scan, and refreshes both the background and that layer. onStopped
 * unregisters and drops the device. The Bluetooth-off layer is visible only while the scanner
 * reports it is not enabled, and it is checked again on every scan state change. A LIGHT control
 * event redraws the background from the device's light style.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.gatt.GattDevice;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.LightStatusHandler;
import com.obmelio.jp.bleapp.view.BleActivity;
import com.obmelio.jp.bleapp.view.ViewUtils;
import com.obmelio.pioneer.scsapp.R;

public abstract class BaseConnectionActivity extends BleActivity implements GattDevice.DeviceInfoListener, DeviceScanner.ScanListener {

    protected DapDevice device;

    private FrameLayout bluetoothOffLayer;
    private ImageView backImage;

    @Override
    protected void onSetup(Bundle savedInstanceState) {
        //      Setting the layout
        ViewUtils.setPortrait(this);
        // Keeps the keyboard hidden on entry, and pans the window instead of resizing it if the
        // keyboard does appear.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        int layoutId = getLayoutId();
        setContentView(layoutId);

        setupActionBar();

        bluetoothOffLayer = (FrameLayout) findViewById(R.id.fragment_bluetooth_off);

        // Adds the fragment only on a fresh start. After recreation the fragment manager restores
        // the earlier "bleoff" fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_bluetooth_off, new BluetoothOffFragment(), "bleoff").disallowAddToBackStack().commit();
        }

        backImage = (ImageView) findViewById(R.id.back_image);

        // bluetoothOffLayer must already be found, because updateLayerVisibility uses it without a
        // null check.
        updateLayerVisibility();
    }

    @Override
    public void onControlChanged(GattDevice device, DapDevice.ControlEvent event) {
        if (this.device != null && event == DapDevice.ControlEvent.LIGHT) {
            updateBackImage();
        }
    }

    @Override
    public void onRssiChanged(GattDevice device, Integer newRssi) {
        //      Do Nothing
    }

    @Override
    public void onNameChanged(GattDevice device, String newName) {
        //      Do Nothing
    }

    @Override
    public void onDeviceFound(DeviceScanner scanner, GattDevice newDevice) {
    }

    @Override
    public void onScanChanged(DeviceScanner scanner, boolean isScanning) {
        if (isScanning) {
            DeviceScanner.getInstance().startScan();
        } else {
            DeviceScanner.getInstance().stopScan();
        }

        // The overlay is checked again on every scan state change, whether scanning started or
        // stopped.
        updateLayerVisibility();
    }

    @Override
    public void onDeviceLost(DeviceScanner scanner, GattDevice device) {
    }

    @Override
    protected void onStarted() {
        DeviceScanner scanner = DeviceScanner.getInstance();
        scanner.addListener(this);
        // Read again on every start. The cast throws if the selection is not a DapDevice.
        this.device = (DapDevice) scanner.getSelectedDevice();
        if (device != null) {
            device.addInfoListener(this);
        }

        // A scan starts on every start, whether or not a device is already selected.
        DeviceScanner.getInstance().startScan();

        updateBackImage();

        updateLayerVisibility();
    }

    @Override
    protected void onStopped() {
        DeviceScanner.getInstance().removeListener(this);
        if (device != null) {
            device.removeInfoListener(this);
            // Cleared so that onControlChanged, which checks this.device, ignores events until the
            // next onStarted.
            device = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // disable menu options.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one, such as
        // ConnectionActivity's onStarted reading the startup flag.
        setIntent(intent);
    }

    // Internal use

    protected abstract int getLayoutId();

    /**
     * Hides the platform action bar and returns the layout's own actionbar_frame view for
     * subclasses to fill in. The result is null if the layout has no such view.
     */
    protected View setupActionBar() {
        View actionBar = findViewById(R.id.actionbar_frame);
        android.app.ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.hide();
        }
        return actionBar;
    }

    protected void updateLayerVisibility() {
        // INVISIBLE rather than GONE, so the layer keeps its space while hidden.
        this.bluetoothOffLayer.setVisibility(!DeviceScanner.getInstance().isEnabled() ? View.VISIBLE : View.INVISIBLE);
    }

    protected void updateBackImage() {
        if (backImage != null) {
            // Uses kRave when no device is selected.
            LightStatusHandler.LightStyle lightStyle = LightStatusHandler.LightStyle.kRave;
            if (device != null) {
                lightStyle = device.getDeviceState().getRaveMode().getStyle();
            }
            final Drawable backDrawable = ResourceProvider.getInstance().getListBackground(lightStyle);
            backImage.setImageDrawable(backDrawable);
        }
    }
}
