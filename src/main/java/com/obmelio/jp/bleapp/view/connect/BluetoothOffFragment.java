/*
 * Shows the prompt to turn Bluetooth on, placed over the connection screen by
 * BaseConnectionActivity. onCreateView picks the message by the htmlLang resource: for "ja" it
 * formats the Japanese string with "Android", and otherwise it uses the plain string. onAppResume
 * reads the scanner's selected device directly, since this fragment keeps no device field, and
 * sets the background from that device's light style, or kRave when none is selected.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.LightStatusHandler;
import com.obmelio.jp.bleapp.view.BleFragment;
import com.obmelio.pioneer.scsapp.R;

public class BluetoothOffFragment extends BleFragment {

    /**
     * Set in onCreateView and used in onAppResume, so the view has to exist before resume runs.
     */
    ImageView backImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_off, container, false);
        TextView messageLabel = (TextView) view.findViewById(R.id.message_label);
        backImage = (ImageView) view.findViewById(R.id.back_image);

        // The Japanese template takes one format argument, which is filled with the platform name.
        String message = "ja".equals(getResources().getString(R.string.htmlLang))
                ? String.format(getResources().getString(R.string.connect_bluetooth_turnon_ja), "Android") : getResources().getString(R.string.connect_bluetooth_turnon);
        messageLabel.setText(message);

        return view;
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
        // Do nothing
    }

    @Override
    protected void onAppResume() {
        DeviceScanner scanner = DeviceScanner.getInstance();
        // The cast throws if the selection is not a DapDevice. Null means nothing is selected.
        DapDevice mDevice = (DapDevice) scanner.getSelectedDevice();
        LightStatusHandler.LightStyle lightStyle = mDevice != null
                ? mDevice.getDeviceState().getRaveMode().getStyle() : LightStatusHandler.LightStyle.kRave;
        Drawable backDrawable = ResourceProvider.getInstance().getListBackground(lightStyle);
        backImage.setImageDrawable(backDrawable);
    }
}
