/*
 * Drives the preset page: six preset tiles, three rave and three chill, each showing a stored
 * message and opening a stored link, with popups for choosing a service and editing the message.
 * syncPanels rebinds every tile from AppServices values keyed by the controller label and slot id,
 * then reopens a popup that was open when state was saved. servicePopup and editPopup record which
 * popup this fragment last opened; onSaveInstanceState writes one of them, onCreateView reads it
 * back into the restored fields, and syncPanels uses and then clears those. Message edits go out
 * through putValueAsync and come back in onResult, which closes the popup and rebinds the tiles.
 */
package com.obmelio.jp.bleapp.view.main.control;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DeviceState;
import com.obmelio.jp.bleapp.control.LightStatusHandler;
import com.obmelio.jp.bleapp.control.PowerStatusHandler;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.main.InputPopup;
import com.obmelio.jp.bleapp.view.main.MainActivity;
import com.obmelio.jp.bleapp.view.tips.TipManager;
import com.obmelio.pioneer.scsapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Control fragment for presets
 *
 */
public class PresetControlFragment extends BaseControlFragment implements
        AppServices.DeviceNameListener, InputPopup.InputSubmitListener {

    /**
     * Fixed slots: id is the index used in saved state and AppServices keys, viewId is the tile in
     * the layout, and label is the number shown on it, which repeats across the two groups.
     */
    public enum PresetSlot {
        RAVE_1(0, R.id.preset_rave_1, "1"),
        RAVE_2(1, R.id.preset_rave_2, "2"),
        RAVE_3(2, R.id.preset_rave_3, "3"),
        CHILL_1(3, R.id.preset_chill_1, "1"),
        CHILL_2(4, R.id.preset_chill_2, "2"),
        CHILL_3(5, R.id.preset_chill_3, "3"),
        ;

        private static final Map<Integer, PresetSlot> SLOTS_BY_ID = new HashMap<>();

        static {
            for (PresetSlot slot : PresetSlot.values()) {
                SLOTS_BY_ID.put(slot.id, slot);
            }
        }

        /**
         * Returns null for an id that no slot has, such as the 0xFF default used when nothing was
         * saved.
         */
        public static PresetSlot fromId(int id) {
            return SLOTS_BY_ID.get(id);
        }

        private final int id;
        private final int viewId;
        private final String label;
        private PresetSlot(int id, int viewId, String label) {
            this.id = id;
            this.viewId = viewId;
            this.label = label;
        }

        public int getId() {
            return id;
        }

        int getViewId() {
            return viewId;
        }

        String getLabel() {
            return label;
        }
    }

    private static final String KEY_SERVICE_POPUP = "SERVICE_POPUP";
    private static final String KEY_EDIT_POPUP = "EDIT_POPUP";

    /**
     * Records which popup this fragment opened last. It is not cleared when the popup closes, so
     * onSaveInstanceState also checks isPopupShowing.
     */
    private PresetSlot servicePopup = null;
    private PresetSlot editPopup = null;
    private PresetSlot restoredServicePopup = null;
    private PresetSlot restoredEditPopup = null;

    ImageView backImage;
    String messageKey;
    private TipManager.TipHandle overlay;

    List<View> presetViews;
    private View rootView;

    /**
     * Rebinds one tile and replaces its listeners each time it is called. The link and message are
     * read once here, so the tile shows stored values only as of the last sync.
     */
    private View bindPresetView(View root, final PresetSlot slot) {
        final View presetView = root.findViewById(slot.getViewId());
        TextView label = (TextView) presetView.findViewById(R.id.link_label);

        final String link = AppServices.getInstance().getPresetUrl(controller.getLabel(), slot.getId());
        ((TextView) presetView.findViewById(R.id.preset_label)).setText(slot.getLabel());
        label.setText(AppServices.getInstance().getPresetMessage(controller.getLabel(), slot.getId()));

        presetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Touching the first chill tile also hides the tip overlay.
                if (slot == PresetSlot.CHILL_1 && overlay != null) {
                    overlay.hide(true);
                }
                // A tap opens the stored link, or the service popup when no link is stored; a long
                // press always opens the service popup.
                if (link.length() > 0) {
                    openUri(getActivity(), link);
                } else {
                    showServicePopup(slot);
                }
            }
        });

        presetView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (slot == PresetSlot.CHILL_1 && overlay != null) {
                    overlay.hide(true);
                }
                showServicePopup(slot);
                return true;
            }
        });

        // The message label is shown only when a link is stored, and it keeps its space while
        // hidden.
        label.setVisibility(link != null && link.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message can be edited only when a link is stored.
                if (link.length() > 0) {
                    showEditPopup(slot);
                }
            }
        });

        return presetView;
    }

    private void openUri(final Activity activity, String uri) {
        // ACTION_VIEW lets the system pick an app to handle the stored URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        activity.startActivity(intent);
    }

    private void showServicePopup(PresetSlot slot) {
        // Does nothing while the fragment is detached or the host already shows a popup. Otherwise
        // it records the slot as the open service popup and clears the edit record, so only one of
        // the two is saved.
        if (getActivity() != null) {
            MainActivity hostActivity = (MainActivity) getActivity();
            if (!hostActivity.isPopupShowing()) {
                PresetPopup popup = new PresetPopup(PresetControlFragment.this,
                        controller.getLabel(), slot);
                hostActivity.showPopup(popup);
                servicePopup = slot;
                editPopup = null;
            }
        }
    }

    private void updateBackgroundImage() {
        LightStatusHandler.LightStyle style = controller.getDeviceState().getRaveMode().getStyle();
        Drawable image = ResourceProvider.getInstance().getListBackground(style);
        backImage.setImageDrawable(image);
    }

    private void showEditPopup(PresetSlot slot) {
        if (getActivity() != null) {
            MainActivity hostActivity = (MainActivity) getActivity();
            if (!hostActivity.isPopupShowing()) {
                InputPopup popup = new InputPopup(getActivity(), this,
                        AppServices.getInstance().getPresetMessage(controller.getLabel(), slot.getId()));
                hostActivity.showPopup(popup);
                popup.focusInput();
                // onSubmit saves the text under this key, so it must be set before any submit; it
                // is the slot's preset key with _message_ appended.
                messageKey = AppServices.getInstance().presetKey(controller.getLabel(), slot.getId()) + "_message_";

                servicePopup = null;
                editPopup = slot;
            }
        }
    }

    /**
     * Generate new instance
     * @param subPage position of this page in the pager
     * @return instance of fragment
     */
    public static PresetControlFragment newInstance(int subPage) {
        PresetControlFragment fragment = new PresetControlFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ScreenNavigator.subPageKey, subPage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        backImage = (ImageView) root.findViewById(R.id.back_image);
        presetViews = new ArrayList<>();
        rootView = root;

        if (savedInstanceState != null) {
            // Restores which popup was open; a missing key yields 0xFF, which matches no slot and
            // so gives null.
            restoredServicePopup = PresetSlot.fromId(savedInstanceState.getInt(KEY_SERVICE_POPUP, 0xFF));
            restoredEditPopup = PresetSlot.fromId(savedInstanceState.getInt(KEY_EDIT_POPUP, 0xFF));
        } else {
            restoredServicePopup = null;
            restoredEditPopup = null;
        }

        return rootView;
    }

    @Override
    protected void onControlEvent(DapDevice.StatusType type) {
        switch (type) {
            case LIGHT: updateBackgroundImage(); break;
            default:
                break;
        }
    }


    @Override
    protected void createPanels(TipManager manager, FrameLayout frame) {
        overlay = manager.new TipHandle(AppServices.BleFeature.CONTROL_PRESET, frame);
    }

    @Override
    public void onSubmit(String customName) {
        // The value is stored asynchronously, and onResult receives the outcome.
        AppServices.getInstance().putValueAsync(this, messageKey, customName);
    }

    @Override
    public void onResult(boolean successed) {
        // Closes the popup and rebinds the tiles whether or not the save succeeded.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hidePopup();
            syncPanels();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_control_preset;
    }

    @Override
    protected void refreshPanels() {
        if (overlay != null) {
            if (controller.getDeviceState().getPowerMode() == PowerStatusHandler.PowerState.kOn) {
                overlay.show();
            } else {
                overlay.hide(false);
            }
        }
    }

    @Override
    protected void stopPanels() {
        if (overlay != null) {
            overlay.dismiss();
        }
    }

    @Override
    protected void syncPanels() {
        super.syncPanels();
        updateBackgroundImage();

        // All six tiles are rebound on every sync, which picks up edited messages and links.
        bindPresetView(rootView, PresetSlot.RAVE_1);
        bindPresetView(rootView, PresetSlot.RAVE_2);
        bindPresetView(rootView, PresetSlot.RAVE_3);
        bindPresetView(rootView, PresetSlot.CHILL_1);
        bindPresetView(rootView, PresetSlot.CHILL_2);
        bindPresetView(rootView, PresetSlot.CHILL_3);

        // A restored service popup takes precedence over an edit popup. Both restored values are
        // then cleared, so the popup is reopened only on the first sync after restoration.
        if (restoredServicePopup != null) {
            showServicePopup(restoredServicePopup);
        } else if (restoredEditPopup != null) {
            showEditPopup(restoredEditPopup);
        }

        restoredServicePopup = null;
        restoredEditPopup = null;
    }



    @Override
    public void onHiddenChanged(boolean hidden) {
        if (getActivity() != null) {
            MainActivity hostActivity = (MainActivity) getActivity();
            // Any open popup is closed when the page is hidden or shown, and tiles are rebound
            // only when a popup was actually closed.
            if (hostActivity.hidePopup()) {
                syncPanels();
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        if (getActivity() != null) {
            MainActivity hostActivity = (MainActivity) getActivity();
            // Back is consumed only when it closed a popup; otherwise false lets the caller handle
            // it.
            if (hostActivity.hidePopup()) {
                syncPanels();
                return true;
            }
        }
        return false;
    }

    @Override
    public DeviceState.DeviceMode getPageType() {
        return DeviceState.DeviceMode.PRESET;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MainActivity hostActivity = (MainActivity) getActivity();
        // Saves only while a popup is showing, and the service popup wins over the edit popup,
        // matching the restore order in syncPanels.
        if (hostActivity != null && hostActivity.isPopupShowing()) {
            if (servicePopup != null) {
                outState.putInt(KEY_SERVICE_POPUP, servicePopup.getId());
            } else if (editPopup != null) {
                outState.putInt(KEY_EDIT_POPUP, editPopup.getId());
            }
        }
    }
}
