/*
 * Top settings screen that lists the device's software revision and an entry that opens the rename
 * screen. onSetup finds the list view and creates the header cell once. updateMenuList rebuilds
 * the whole adapter from the device info when the device becomes ready and again on each
 * DEVICE_INFO status change, reusing that header cell. The header text colour follows the light
 * style as LIGHT changes arrive, and back returns to the screen the device state selects instead
 * of finishing.
 */
package com.obmelio.jp.bleapp.view.main.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obmelio.jp.bleapp.LogConfig;
import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightStyle;
import com.obmelio.jp.bleapp.view.ListItems.ClickAction;
import com.obmelio.jp.bleapp.view.ListItems.DetailItem;
import com.obmelio.jp.bleapp.view.ListItems.ItemAdapter;
import com.obmelio.jp.bleapp.view.ListItems.ListItem;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.main.BaseDeviceActivity;
import com.obmelio.pioneer.scsapp.R;

import java.util.ArrayList;
import java.util.List;

public final class SettingRootActivity extends BaseDeviceActivity {

    private ListView menuList;
    private MenuHeaderCell headerCell;

    @Override
    public void onDeviceReady() {
        // The list reads device.getDeviceInfo, so it is first built here once the device is ready
        // rather than in onSetup.
        updateMenuList();

        applyHeaderColor();
    }

    @Override
    protected View setupActionBar() {
        View view = super.setupActionBar();
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_root;
    }

    // デバイス状態変更
    @Override
    protected void onDeviceStateChanged(DapDevice.StatusType status) {
        // DEVICE_INFO rebuilds the list so a new revision is shown; LIGHT only recolours the
        // header.
        switch(status){
        case DEVICE_INFO:
        	updateMenuList();
        	break;

        case LIGHT:
	            applyHeaderColor();
	            break;
	        default:
        }
    }

    // ヘッダー文字色更新
    private void applyHeaderColor() {
        // With no device yet, the rave style is assumed and Text_002 is used.
        boolean isRave = (device == null)
                ? true
                : (device.getDeviceState().getRaveMode().getStyle() == LightStyle.kRave);

        int color = ResourceProvider.getInstance().getColor(
            isRave ? R.color.Text_002 : R.color.Text_006);
        if (headerCell != null) {
            headerCell.setTextColor(color);
        }
    }

    @Override
    protected void onSetup(Bundle savedInstanceState) {
        super.onSetup(savedInstanceState);

        menuList = (ListView)findViewById(R.id.menu_list);
        // The header is created once, so every rebuild reuses the same instance that
        // applyHeaderColor recolours.
        headerCell = new MenuHeaderCell(getString(R.string.menu_subtitle_info), null, null);
    }

    // Start呼び出し時
    @Override
    protected void onStarted() {
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_ROOT: #################################");
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_ROOT: onStartSafe");
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_ROOT: #################################");
        super.onStarted();
    }

    // Stop呼び出し時
    @Override
    protected void onStopped() {
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_ROOT: #################################");
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_ROOT: onStopSafe");
        LogConfig.LogChannel.dbgTag.log("ACTIVITY_ROOT: #################################");
        super.onStopped();
    }

    // 画面更新
    private void updateMenuList() {
        List<ListItem> items = new ArrayList<ListItem>();

        items.add(headerCell);

        // The revision row has no click action.
        items.add(new MenuItemCell(getString(R.string.menu_device_ver), device.getDeviceInfo().getSwRevision(), null));
        items.add(new MenuItemCell(getString(R.string.info_change_device_name), null, new ClickAction() {
            @Override
            public void perform() {
                ScreenNavigator.openSettingName(SettingRootActivity.this, device);
            }
        }));

        // menuList is null until onSetup has run.
        if (menuList != null) {
            menuList.setAdapter(new ItemAdapter(this,items));
            menuList.invalidateViews();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back always navigates to the device's current screen.
        ScreenNavigator.navigateToCurrent(this, device);
    }

    // リスト：ヘッダー部品
    private class MenuHeaderCell extends DetailItem {
        MenuHeaderCell(String title, String detail, ClickAction action) {
            super(title, detail, action);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_cell_setting_root_header;
        }
    }

    // リスト：項目部品
    private class MenuItemCell extends DetailItem {
        MenuItemCell(String title, String detail, ClickAction action) {
            super(title, detail, action);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_cell_setting_root;
        }
    }

}
