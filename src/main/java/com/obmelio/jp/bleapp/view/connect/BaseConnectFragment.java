/*
 * Supplies shared behaviour for the connection screen fragments. A subclass gives the layout id,
 * onCreateView inflates it and keeps the back_image view, and the background follows the light
 * style of the selected device. onAppResume registers with the DeviceScanner singleton and with
 * the selected device's info listeners, and onAppStop removes both, so the two calls must come in
 * pairs or listeners pile up. A LIGHT control event redraws the background. The other scanner and
 * device callbacks do nothing here, so subclasses can override only what they need.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.gatt.GattDevice;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.LightStatusHandler;
import com.obmelio.jp.bleapp.view.BleFragment;
import com.obmelio.pioneer.scsapp.R;

public abstract class BaseConnectFragment extends BleFragment implements GattDevice.DeviceInfoListener, DeviceScanner.ScanListener {

    /**
     * Read again on each onAppResume and kept until the next one. When it is null, no device is
     * selected and refreshBackImage uses kRave.
     */
    protected DapDevice device;

    private ImageView backImage;

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View resView = inflater.inflate(this.getLayoutId(), container, false);
        // Stays null if the layout has no back_image view, which is why refreshBackImage checks it
        // before use.
        backImage = (ImageView) resView.findViewById(R.id.back_image);
        return resView;
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
        // Do nothing
    }

    @Override
    public void onControlChanged(GattDevice device, DapDevice.ControlEvent event) {
        // Only light changes affect the background. A null device means there is no style to read.
        if (this.device != null && event == DapDevice.ControlEvent.LIGHT) {
            refreshBackImage();
        }
    }

    @Override
    public void onRssiChanged(GattDevice device, Integer newRssi) {
        // Do Nothing
    }

    @Override
    public void onNameChanged(GattDevice device, String newName) {
        // Do Nothing
    }

    @Override
    public void onDeviceFound(DeviceScanner scanner, GattDevice newDevice) {
        // Do nothing
    }

    @Override
    public void onScanChanged(DeviceScanner scanner, boolean isScanning) {
        // Do nothing
    }

    @Override
    public void onDeviceLost(DeviceScanner scanner, GattDevice device) {
        // Do nothing
    }

    @Override
    public void onAppResume() {
        DeviceScanner scanner = DeviceScanner.getInstance();
        scanner.addListener(this);
        // The cast throws if the selected device is not a DapDevice.
        this.device = (DapDevice) scanner.getSelectedDevice();
        if (device != null) {
            device.addInfoListener(this);
        }
        // Runs even with no device, so the default kRave background is still drawn.
        refreshBackImage();
    }

    @Override
    public void onAppStop() {
        DeviceScanner.getInstance().removeListener(this);
        // Removes the listener from the same device object read in onAppResume, because the field
        // is not cleared here.
        if (device != null) {
            device.removeInfoListener(this);
        }
    }

    protected void refreshBackImage() {
        // Default style, so a null device still gets the kRave list background.
        LightStatusHandler.LightStyle lightStyle = LightStatusHandler.LightStyle.kRave;
        if (device != null) {
            lightStyle = device.getDeviceState().getRaveMode().getStyle();
        }
        if (backImage != null) {
            Drawable backDrawable = ResourceProvider.getInstance().getListBackground(lightStyle);
            backImage.setImageDrawable(backDrawable);
        }
    }
}
