package com.obmelio.jp.bleapp.view.main;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.gatt.GattDevice;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DapDevice.StatusType;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightStyle;
import static com.obmelio.jp.bleapp.LogConfig.LogChannel.appTag;
import com.obmelio.jp.bleapp.view.BaseView;
import com.obmelio.jp.bleapp.view.BleActivity;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.ViewUtils;
import com.obmelio.pioneer.scsapp.R;

/**
 * The activity for the main device controls.
 */
public abstract class BaseDeviceActivity extends BleActivity {
    // Views.
    protected ImageButton leftButton;
    protected ImageButton rightButton;
    private TextView titleLabel;
    private ImageView backImage;
    private FrameLayout popupFrame;
    private FrameLayout popupAlertFrame;
    // Data.
    protected DapDevice device;

    /*************************************************************************
     * Listeners
     *************************************************************************/

    /**
     * Handler for connection process.
     */
    private DeviceScanner.ScanListener connectionListener = new DeviceScanner.ScanListener() {
        // Found and lost events are ignored; only the end of a scan matters to this screen.
        @Override public void onDeviceFound(DeviceScanner scanner, GattDevice newDevice) {}
        @Override public void onDeviceLost(DeviceScanner scanner, GattDevice lostDevice) {}

        @Override
        public void onScanChanged(DeviceScanner scanner, boolean isScanning) {
            // When the scanning ends open the connection screen.
            if (!isScanning) {
                // Any scan that ends while this screen is started sends the user back to the
                // connection screen.
                ScreenNavigator.openConnection(BaseDeviceActivity.this);
            }
        }

    };

    /**
     * Listener to send to devices.
     */
    GattDevice.StateListener deviceListener = new GattDevice.StateListener() {

        @Override
        public void onStateChanged(GattDevice device, GattDevice.ConnectionState state) {
            // Every state other than ACTIVE leaves this screen; only DISCONNECTED may first wait
            // for the user to confirm.
            if (state != GattDevice.ConnectionState.ACTIVE) {
                // Screen no longer active exit screen to return to connection phase.
                if(state == GattDevice.ConnectionState.DISCONNECTED ) {
                    // When the source alert reports shutdown, no alert is shown and no navigation
                    // happens here.
                    if(!(BaseDeviceActivity.this.device.getDeviceState().getSourceAlert().isShutdown())) {
                        // Request user action to ack disconnect.
                        DisconnectAlert.showDisconnectAlert(BaseDeviceActivity.this, new DisconnectAlert.DisconnectCallback() {
                            @Override
                            public void onConfirmed() {
                                ScreenNavigator.openConnection(BaseDeviceActivity.this);
                            }
                        });
                    }
                }
                else {
                    ScreenNavigator.openConnection(BaseDeviceActivity.this);
                }
            }
        }
    };

    /**
     * Define the device info receiver.
     */
    DapDevice.StatusListener stateListener = new DapDevice.StatusListener() {
        @Override
        public void onStatusChanged(DapDevice source, DapDevice.StatusType state) {
            appTag.debug("State = " + state);
            // device is assigned only in onStarted, so status events that arrive before then are
            // dropped.
            if(device!=null) {
                // ALERT statuses never reach subclasses.
                if(state!= StatusType.ALERT) {
                    // For LIGHT, the base background is refreshed before the subclass handles the
                    // same event.
                    if (state == StatusType.LIGHT)
                        updateBackImage();
                    onDeviceStateChanged(state);
                }
            }
        }
    };

    /*************************************************************************
     * Methods - Abstract
     *************************************************************************/

    /**
     * Returns the layout resource of the screen.
     */
    protected abstract int getLayoutId();

    /**
     * Called when the device is ready.
     */
    protected abstract void onDeviceReady();

    /**
     * Called when the device state changes.
     */
    protected abstract void onDeviceStateChanged(StatusType state);

    /**
     * Update the background image based on changes to the appliance state.
     */
    private void updateBackImage() {
        // backImage is null when the layout has no back_image view, and the background is then
        // left unchanged.
        if(this.backImage!=null) {

            LightStyle style = device.getDeviceState().getRaveMode().getStyle();
            Drawable newBackground = ResourceProvider.getInstance().getListBackground(style);
            backImage.setImageDrawable(newBackground);
        }
    }

    /*************************************************************************
     * Methods
     *************************************************************************/

    /**
     * Sets the layout and view references.
     * @param previousState if we are restoring.
     */
    @Override
    protected void onSetup(Bundle previousState) {
        // setContentView must come before every findViewById below, including the ones in
        // setupActionBar.
        ViewUtils.setPortrait(this);
        // Avoid keyboard obscuring fields if possible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Basic UI setup.
        setContentView(getLayoutId());

        // Get references.
        this.backImage = (ImageView) findViewById(R.id.back_image);
        // Every subclass layout needs popup_frame, because isPopupShowing reads it without a null
        // check.
        this.popupFrame = (FrameLayout) findViewById(R.id.popup_frame);

        // Setup action bar.
        setupActionBar();

        // Potential UI updates.
        this.popupAlertFrame = (FrameLayout) findViewById(R.id.popup_alert_frame);
    }

    /**
     * Show and setup interaction for pop over.
     */
    public void showPopup(BaseView popup) {
        // Only one popup can show at a time; a second call while one is visible is ignored, not
        // queued.
        if (!isPopupShowing()) {
            // Index 0 places the popup beneath any other child already in the frame.
            this.popupFrame.addView(popup.createView(), 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.popupFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the application starts.
     */
    @Override
    protected void onStarted() {
        DeviceScanner scanner = DeviceScanner.getInstance();
        // Listeners are registered only when the scanner is enabled and the selected device is
        // active; otherwise the user goes straight to the connection screen.
        if (scanner.isEnabled() && scanner.getSelectedDevice().isActive()) {
            // Register watch.
            scanner.addListener(this.connectionListener);

            // Define the device to use.
            this.device = (DapDevice) scanner.getSelectedDevice();
            // Listeners are added before onDeviceReady, so the subclass receives every status
            // change from then on; onStopped removes them.
            this.device.addStateListener(this.deviceListener);
            this.device.addStatusListener(this.stateListener);
            // Display device info.
            this.titleLabel.setText(device.getName());

            // Update background image and call abstract.
            updateBackImage();
            // titleLabel comes from setupActionBar in onSetup, so onSetup must have run before
            // this.
            onDeviceReady();
        } else {
            // No device or active.
            ScreenNavigator.openConnection(BaseDeviceActivity.this);
        }
    }

    /**
     * Called when the application stops.
     */
    @Override
    protected void onStopped() {
        // Unregister watch.
        DeviceScanner.getInstance().removeListener(this.connectionListener);

        // Unregister listeners.
        if(device !=null) {
            // device keeps its value after stop; the next onStarted reassigns it and registers
            // again.
            device.removeStateListener(this.deviceListener);
            device.removeStatusListener(this.stateListener);
        }
    }

    /**
     * Disable menu.
     * @param menu
     * @return false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    /**
     * Capture new based intents, updating the stored intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the newest intent, not the one that created the activity.
        setIntent(intent);
    }

    /*************************************************************************
     * Methods - Popup
     *************************************************************************/

    /**
     * Hides the pop over and removes its views.
     */
    public boolean hidePopup() {
        if (isPopupShowing()) {
            // Returns true only when a popup was visible, so callers can tell whether the action
            // was consumed.
            this.popupFrame.setVisibility(View.INVISIBLE);
            this.popupFrame.removeAllViews();
            return true;
        }
        return false;
    }

    /**
     * Determine if a popover is active or not.
     * @return is active.
     */
    public boolean isPopupShowing() {
        // Visibility is the only popup state, so popup_frame must start non-visible in the layout.
        return this.popupFrame.getVisibility() == View.VISIBLE;
    }

    /*************************************************************************
     * Methods - Action Bar
     *************************************************************************/

    /**
     * Setup the header action bar.
     */
    protected View setupActionBar() {
        // Get action bar.
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The system action bar is hidden; the layout's actionbar_frame replaces it and must
            // contain left_button, right_button and title_label.
            actionBar.hide();
        }

        // Get references.
        View actionBarView = findViewById(R.id.actionbar_frame);
        this.leftButton = (ImageButton) actionBarView.findViewById(R.id.left_button);
        this.rightButton = (ImageButton) actionBarView.findViewById(R.id.right_button);
        this.titleLabel = (TextView) actionBarView.findViewById(R.id.title_label);

        // Default to match side drawer.
        this.leftButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_sidemenu));
        // Both buttons default to onBackPressed; subclasses can change them after calling
        // super.setupActionBar.
        this.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        this.rightButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_close));
        this.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Returned so that subclass overrides can adjust the same view.
        return actionBarView;
    }

}
