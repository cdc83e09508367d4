/*
 * Screen for renaming the connected device, either by picking one of the preset room names or by
 * typing a custom nickname in an input popup. onSetup builds a fixed list: a header, one preset
 * cell per room name, and a custom cell. A preset sets a room number from 1 upward and clears any
 * saved nickname. The custom cell opens the popup, and its submit sets room number 0 and saves the
 * typed nickname. saveNickname is handed this activity, and onResult then closes the popup and
 * navigates to the screen that the device state selects.
 */
package com.obmelio.jp.bleapp.view.main.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.LogConfig;
import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DeviceState.ScreenType;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightStyle;
import com.obmelio.jp.bleapp.view.ListItems.ClickAction;
import com.obmelio.jp.bleapp.view.ListItems.DetailItem;
import com.obmelio.jp.bleapp.view.ListItems.ItemAdapter;
import com.obmelio.jp.bleapp.view.ListItems.ListItem;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.main.BaseDeviceActivity;
import com.obmelio.jp.bleapp.view.main.InputPopup;
import com.obmelio.pioneer.scsapp.R;

import java.util.ArrayList;
import java.util.List;

public final class SettingNameActivity extends BaseDeviceActivity
        implements AppServices.DeviceNameListener, InputPopup.InputSubmitListener {

    private HeaderCell headerCell;

    @Override
    protected void onDeviceReady() {
        // On the startup screen the right button is hidden, leaving back as the way out, which
        // then marks startup as finished.
        rightButton.setVisibility(
                device.getDeviceState().getScreen() == ScreenType.STARTUP
                ? View.GONE
                : View.VISIBLE);

        // The header cell already exists from onSetup, so the colour can be applied as soon as the
        // device is ready.
        applyHeaderColor();
    }

    @Override
    protected View setupActionBar() {
        View view = super.setupActionBar();
        leftButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_name;
    }

    // ライトスタイル変更
    @Override
    protected void onDeviceStateChanged(DapDevice.StatusType status) {
        switch(status){
	        case LIGHT:
	            applyHeaderColor();
	            break;
	        default:
        }
    }

    // ヘッダー文字色更新
    private void applyHeaderColor() {
        // With no device yet, the rave style is assumed, so the header starts with the Text_002
        // colour.
        boolean isRave = (device == null)
                ? true : (device.getDeviceState().getRaveMode().getStyle()
                        == LightStyle.kRave);

        int color = ResourceProvider.getInstance().getColor(
                isRave ? R.color.Text_002 : R.color.Text_006);
        // headerCell is created in onSetup, so this guard covers a call that comes before setup.
        if (headerCell != null) {
            headerCell.setTextColor(color);
        }
    }

    // 編集ポップアップ表示
    private void showEditPopup() {
        // Prevents stacking a second popup, for example when a restored state asks to reopen one
        // that is already shown.
        if (isPopupShowing()) {
            return;
        }

        InputPopup popup = new InputPopup(this, this, device.getName());
        // Custom names are limited to 22 characters.
        popup.setMaxLength(22);
        showPopup(popup);
        popup.focusInput();
    }

    @Override
    protected void onSetup(Bundle savedInstanceState) {
        super.onSetup(savedInstanceState);

        ListView menuListView = (ListView)findViewById(R.id.name_list);

        List<ListItem> items = new ArrayList<ListItem>();

        headerCell = new HeaderCell(
                ResourceProvider.getInstance().getString(R.string.rename_title), null, null);
        items.add(headerCell);

        // Numbering starts at 1 because onSubmit uses room number 0 for a custom name; the first
        // preset gets 1, the second 2, and so on.
        int i = 1;
        for (String name : ResourceProvider.getInstance().getRoomNames()) {
            // A final copy is needed for the anonymous ClickAction, because i keeps changing after
            // the cell is created.
            final int index = i;
            items.add(new PresetNameCell(name, null, new ClickAction() {
                @Override
                public void perform() {
                    String address = device.getLabel();

                    // Preset名に変更
                    device.setRoomNo( index);

                    // ニックネームの設定があれば消す
                    int len = AppServices.getInstance().getNickname( address).length();
                    // When a nickname exists, clearing it goes through saveNickname with this
                    // activity as listener, so the refresh is left to onResult; with no nickname
                    // nothing is saved and the screen is refreshed directly.
                    if( len > 0) {
                        AppServices.getInstance().saveNickname(
                                SettingNameActivity.this, address, "");
                    } else {
                        refreshScreen();
                    }
                }
            }));
            i++;
        }

        items.add(new CustomNameCell(
                ResourceProvider.getInstance().getString(
                        R.string.rename_custom), null, new ClickAction() {
            @Override
            public void perform() {
                showEditPopup();
            }
        }));

        // The adapter is built only once here; later header colour changes go through the kept
        // headerCell reference.
        menuListView.setAdapter(new ItemAdapter(this, items));
        menuListView.invalidateViews();
    }

    // 入力完了時、呼ばれる
    @Override
    public void onSubmit(String inputText) {
        // Room number 0 marks the name as custom before the nickname is stored under the device
        // label.
        device.setRoomNo( 0);
        AppServices.getInstance().saveNickname(this, device.getLabel(), inputText);
    }

    // 名称変更完了通知
    @Override
    public void onResult(boolean success) {

        refreshScreen();
    }

    // 画面更新
    public void refreshScreen() {

        // The popup is closed before navigating so it does not stay over the next screen.
        hidePopup();
        device.getDeviceState().getScreen();
        ScreenNavigator.navigateToCurrent(this, device);
    }

    // Start呼び出し時
    @Override
    protected void onStarted() {
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_NAME: #################################");
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_NAME: onStartSafe");
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_NAME: #################################");
        super.onStarted();
    }

    // Stop呼び出し時
    @Override
    protected void onStopped() {
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_NAME: #################################");
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_NAME: onStopSafe");
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_NAME: #################################");
        super.onStopped();
    }

    @Override
    public void onBackPressed() {
        // hidePopup returns true when it closed a popup, and in that case the back press only
        // closes it.
        if (hidePopup()) {
            return;
        }

        // During startup, leaving marks startup finished and performs the normal back; on any
        // other screen back goes to the screen the device state selects.
        if (device.getDeviceState().getScreen() == ScreenType.STARTUP) {
            ScreenNavigator.markStartupFinished();
            super.onBackPressed();
        } else {
            ScreenNavigator.navigateToCurrent(this, device);
        }
    }

    // Activity再生成時の処理
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState( savedInstanceState);

        // The key must match the one written in onSaveInstanceState; only the open state is kept,
        // so the popup reopens with the device's current name, not with the text typed before.
        if ((savedInstanceState != null) &&
        	savedInstanceState.getBoolean( "EDIT_POPUP_OPEN")) {

        	// 名前変更のポップアップ状態復帰
        	showEditPopup();
        }
    }

    // Activity再生成時保持
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState( outState);

        outState.putBoolean( "EDIT_POPUP_OPEN", isPopupShowing());
    }

    // リスト：ヘッダ部部品
    private class HeaderCell extends DetailItem {
        /**
         * Header row with its own layout; its text colour is recoloured later through
         * applyHeaderColor.
         */
        HeaderCell(String title, String detail, ClickAction action) {
            super(title, detail, action);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_cell_setting_name_header;
        }
    }

    // リスト：プリセット部分部品
    private class PresetNameCell extends DetailItem {
        PresetNameCell(String title, String detail, ClickAction action) {
            super(title, detail, action);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_cell_setting_name_preset;
        }
    }

    // リスト：カスタム部分部品
    private class CustomNameCell extends DetailItem {
        CustomNameCell(String title, String detail, ClickAction action) {
            super(title, detail, action);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_cell_setting_name_custom;
        }
    }
}
