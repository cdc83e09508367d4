/*
 * Builds a popup for one preset slot of one source, offering four music apps and a clear button.
 * Choosing an app asks AppServices to save that service name for the slot, opens the app or its
 * store page through the host fragment's activity, and closes the popup. The clear button instead
 * shows a confirmation dialog, whose yes button asks AppServices to clear the slot. The popup
 * passes itself as the listener for these calls, so onResult closes it as well. Closing resyncs
 * the host fragment's panels before asking MainActivity to hide the popup, but only while the host
 * and its activity are still available.
 */
package com.obmelio.jp.bleapp.view.main.control;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.LightStatusHandler;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.view.BaseView;
import com.obmelio.jp.bleapp.view.ViewUtils;
import com.obmelio.jp.bleapp.view.main.BaseDeviceActivity;
import com.obmelio.jp.bleapp.view.main.MainActivity;
import com.obmelio.jp.bleapp.view.widget.TitledAlertBuilder;
import com.obmelio.pioneer.scsapp.R;

import java.lang.ref.WeakReference;

/**
 * Popup to assign a music app to a preset or to clear it
 */
public class PresetPopup extends BaseView implements AppServices.DeviceNameListener {
    /**
     * Held weakly so the popup does not keep the fragment alive; closePopup and the background
     * click check for a cleared reference before using it.
     */
    WeakReference<PresetControlFragment> hostRef;
    // The selected preset
    private final PresetControlFragment.PresetSlot presetInfo;
    // The source id of the selected preset
    private final String sourceId;


    public PresetPopup(PresetControlFragment host, String currentId, PresetControlFragment.PresetSlot selected) {
        // Uses the application context, so host.getActivity() must be non-null when the popup is
        // constructed.
        super(host.getActivity().getApplicationContext());
        hostRef = new WeakReference<>(host);
        sourceId = currentId;
        presetInfo = selected;
    }


    /**
     * Binds a click handler to an app button; a null package name means the clear button
     */
    private void bindAppButton(View v, int id, String packageName, final String serviceName) {
        // One listener serves both cases, and packageName picks the branch. When saving, the save
        // request comes first, then the app launch, then closing; the save's result later reaches
        // onResult, which closes the popup a second time.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (packageName != null) {
                    AppServices.getInstance().savePreset(PresetPopup.this, sourceId, presetInfo.getId(), serviceName);

                    ViewUtils.openAppOrStore(hostRef.get().getActivity(), packageName);

                    closePopup();
                } else {
                    showClearConfirm();
                }
            }
        };

        v.findViewById(id).setOnClickListener(listener);
    }


    /**
     * show clear dialog
     */
    private void showClearConfirm() {
        /** variable for the color */
        int buttonColor;
        /** check the device */
        DapDevice device = (DapDevice) DeviceScanner.getInstance().getSelectedDevice();
        // A missing device takes the same button colour as the rave style.
        if(device == null || device.getDeviceState().getRaveMode().getStyle() == LightStatusHandler.LightStyle.kRave) {
            /** combo of rave */
            buttonColor = ResourceProvider.getInstance().getColor(R.color.Text_002);
        } else {
            /** combo of chill */
            buttonColor = ResourceProvider.getInstance().getColor(R.color.Text_006);
        }
        DialogInterface.OnClickListener positive =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The popup closes right away after the request, and closes again when the
                        // clear result comes back through onResult.
                        AppServices.getInstance().clearPreset(PresetPopup.this, sourceId, presetInfo.getId());
                        closePopup();
                    }
                };

        DialogInterface.OnClickListener negative =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        closePopup();
                    }
                };

        // Back or an outside touch closes the popup the same way the no button does, and clears
        // nothing.
        DialogInterface.OnCancelListener cancel =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        closePopup();
                    }
                };
        /** build dialog */
        new TitledAlertBuilder(hostRef.get().getActivity())
                .setButtonColor(buttonColor)
                .setMessage(ResourceProvider.getInstance().getString(R.string.alert_preset_all_clear))
                .setNegativeButton(ResourceProvider.getInstance().getString(R.string.info_reset_no), negative)
                .setPositiveButton(ResourceProvider.getInstance().getString(R.string.info_reset_yes), positive)
                .setOnCancelListener(cancel)
                .show();
    }


    @Override
    public void onResult(boolean successed) {
        closePopup();
    }


    /**
     * Returns false and does nothing when the fragment has been collected or detached. Otherwise
     * it calls syncPanels so the host shows the changed preset, then returns the result of
     * MainActivity.hidePopup; the cast requires the host to sit in a MainActivity.
     */
    private boolean closePopup() {
        if (hostRef != null && hostRef.get() != null &&
                hostRef.get().getActivity() != null) {
            hostRef.get().syncPanels();
            return ((MainActivity)hostRef.get().getActivity()).hidePopup();
        } else {
            return false;
        }
    }


    @Override
    protected void onAttached(View rootView) {
        super.onAttached(rootView);
    }


    @Override
    protected void onDetached(View rootView) {
        super.onDetached(rootView);
    }


    @Override
    public View createView() {
        View v = inflateLayout(R.layout.layout_popup_preset);

        // A tap on the background frame hides the popup without calling syncPanels, because
        // nothing has changed.
        View.OnClickListener clickCanceler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //null check
                if(hostRef.get() != null && hostRef.get().getActivity() != null) {
                    // close the popup
                    ((BaseDeviceActivity) hostRef.get().getActivity()).hidePopup();
                }
            }
        };

        v.findViewById(R.id.root_frame).setOnClickListener(clickCanceler);

        // set button actions
        bindAppButton(v, R.id.tunein_button, "tunein.player", "TuneIn");
        bindAppButton(v, R.id.spotify_button, "com.spotify.music", "Spotify");
        bindAppButton(v, R.id.tidal_button, "com.aspiro.tidal", "Tidal");
        bindAppButton(v, R.id.deezer_button, "deezer.android.app", "Deezer");
        // Passing a null package and service name routes this button to the clear confirmation.
        bindAppButton(v, R.id.clear_button, null, null);

        // if there is nothing then disable the clear button
        String name = AppServices.getInstance().getPresetMessage(sourceId, presetInfo.getId());
        // An empty preset message means the slot holds nothing. In that case the clear button is
        // disabled and its label gets the other colour.
        if( name.length() != 0 ) {
            v.findViewById(R.id.clear_button).setEnabled(true);
            ((TextView)v.findViewById(R.id.clear_text)).setTextColor(
                    ResourceProvider.getInstance().getColor(R.color.Text_005));
        } else {
            v.findViewById(R.id.clear_button).setEnabled(false);
            ((TextView)v.findViewById(R.id.clear_text)).setTextColor(
                    ResourceProvider.getInstance().getColor(R.color.Text_007));
        }

        return v;
    }

}
