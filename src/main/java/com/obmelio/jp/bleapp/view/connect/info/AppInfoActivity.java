/*
 * Builds the app information and settings screen as one list: info rows (a first row with an empty
 * header and detail, the version, the privacy policy and the license), an auto-reconnect switch
 * with its explanation, and a tips switch, all shown through an ItemAdapter. Switch changes go
 * straight to AppServices. The reset button opens a confirmation dialog whose positive button
 * resets the application and then finishes this activity. The "on" image of both switches and the
 * dialog's button colour follow the device's light style: the rave variant when there is no device
 * or the style is kRave, the chill variant otherwise.
 */
package com.obmelio.jp.bleapp.view.connect.info;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.control.LightStatusHandler;
import com.obmelio.jp.bleapp.view.connect.BaseConnectionActivity;
import com.obmelio.jp.bleapp.view.ListItems;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.ListItems.ClickAction;
import com.obmelio.jp.bleapp.view.ListItems.DetailItem;
import com.obmelio.jp.bleapp.view.ListItems.ItemAdapter;
import com.obmelio.jp.bleapp.view.ListItems.ListItem;
import com.obmelio.jp.bleapp.view.widget.CustomSwitch;
import com.obmelio.jp.bleapp.view.widget.TitledAlertBuilder;
import com.obmelio.pioneer.scsapp.R;

import java.util.ArrayList;
import java.util.List;

public final class AppInfoActivity extends BaseConnectionActivity {

    /**
     * Kept as fields so updateBackImage can change their "on" image after onSetup has built the
     * list.
     */
    AppInfoActivity.SwitchItem autoReconnectItem;
    AppInfoActivity.SwitchItem tipsItem;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_appinfo;
    }

    /**
     * Text_002 is used when there is no device or the style is kRave; any other style switches to
     * Text_006.
     */
    private void showResetDialog() {
        int button_color = R.color.Text_002;
        if (device != null) {
            if (device.getDeviceState().getRaveMode().getStyle() != LightStatusHandler.LightStyle.kRave) {
                button_color = R.color.Text_006;
            }
        }

        new TitledAlertBuilder(this)
                .setTitleText(getString(R.string.info_reset))
                .setButtonColor(ResourceProvider.getInstance().getColor(button_color))
                .setMessage(getString(R.string.info_query_reset))
                .setNegativeButton(getResources().getString(R.string.info_reset_no),
                        new DialogInterface.OnClickListener() {
                            // The negative button and cancel do nothing beyond closing the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                .setPositiveButton(getResources().getString(R.string.info_reset_yes),
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The cast requires the application context to be a BleApplication.
                            final BleApplication bleApp = (BleApplication)getApplicationContext();
                            bleApp.resetApplication();
                            // After the reset this screen is closed instead of staying on the old
                            // state.
                            finish();
                        }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .show();
    }

    @Override
    protected View setupActionBar()
    {
        // The base title bar is reused and then adjusted: no left button, and a right close button
        // that acts as back.
        final View title_bar = super.setupActionBar();

        final ImageButton left_button = (ImageButton)title_bar.findViewById(R.id.left_button);
        final ImageButton right_button = (ImageButton)title_bar.findViewById(R.id.right_button);
        final TextView title_label = (TextView)title_bar.findViewById(R.id.title_label);
        
        left_button.setVisibility(View.GONE);
        right_button.setVisibility(View.VISIBLE);
        
        right_button.setImageDrawable(getResources().getDrawable(R.drawable.cmn_close));

        right_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

        title_label.setText(getResources().getText(R.string.info_title));

        return title_bar;
    }

    @Override
    protected void updateBackImage() {
        super.updateBackImage();

        // Same rule as the dialog colour: the rave image by default, the chill image for any style
        // other than kRave.
        int resId = R.drawable.cmn_switch_on_rave;
        if (device != null) {
            if (device.getDeviceState().getRaveMode().getStyle() != LightStatusHandler.LightStyle.kRave) {
                resId = R.drawable.cmn_switch_on_chill;
            }
        }

        // The null checks cover a call that comes before onSetup has created the items.
        if (autoReconnectItem != null) {
            autoReconnectItem.setOnDrawableId(resId);
        }
        if (tipsItem != null) {
            tipsItem.setOnDrawableId(resId);
        }
    }

    @Override
    protected void onSetup(final Bundle state) {
        super.onSetup(state);

        final ListView listView = (ListView) findViewById(R.id.settings_list);
        final FrameLayout resetButton = (FrameLayout) findViewById(R.id.info_reset_button);

        // Starts from the stored auto-connect value; each toggle is forwarded with setAutoConnect,
        // and the result callback is ignored.
        autoReconnectItem = new AppInfoActivity.SwitchItem(getString(R.string.info_auto_reconnect), AppServices.getInstance().isAutoConnect(),
                new CustomSwitch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CustomSwitch cSwitch, boolean checked) {
                        AppServices.getInstance().setAutoConnect(new AppServices.DeviceNameListener() {
                            @Override
                            public void onResult(boolean result) {

                            }
                        }, checked);
                    }
                });

        // The tips switch always starts unchecked; only turning it on calls enableAllTips, and
        // turning it off has no effect.
        tipsItem = new AppInfoActivity.SwitchItem(getString(R.string.info_show_tips), false,
                new CustomSwitch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CustomSwitch cSwitch, boolean checked) {
                        if(checked)
                        {
                            AppServices.getInstance().enableAllTips();
                        }
                    }
                });

        // The order of additions is the order of rows on screen.
        final List<ListItem> list = new ArrayList<>();
        list.add(new InfoItem("", "", null));
        // The detail reads "number (sub)": a version number of 1.2 and a sub value of 3 give "1.2
        // (3)".
        list.add(new InfoItem(getString(R.string.info_version), 
        		String.format("%s (%s)", getString(R.string.appVersionNumber), getString(R.string.appVersionSub)), null));
        list.add(new InfoItem(getString(R.string.info_privacy_policy), "", new ClickAction() {
            @Override
            public void perform() {
                // Opens the privacy policy page outside the app with an ACTION_VIEW intent.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.audio-vendor.example/privacy/"));
                startActivity(browserIntent);
            }
        }));
        list.add(new InfoItem(getString(R.string.info_license_info), "", new ClickAction() {
            @Override
            public void perform() {
                ScreenNavigator.openLicense(AppInfoActivity.this);
            }
        }));
        list.add(autoReconnectItem);
        list.add(new AppInfoActivity.ExplainItem(getString(R.string.info_auto_reconnect_explain)));
        list.add(tipsItem);

        listView.setAdapter(new ItemAdapter(this, list));
        
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResetDialog();
            }
        });
    }

    /**
     * These subclasses change only the cell layout; behaviour comes from the ListItems base
     * classes.
     */
    private class InfoItem extends DetailItem
    {
        InfoItem(String header, String detail, ClickAction action)
        {
            super(header, detail, action);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_cell_app_info;
        }
    }

    private class SwitchItem extends ListItems.SwitchItem
    {
        SwitchItem(String header, boolean checked, final CustomSwitch.OnCheckedChangeListener listener)
        {
            super(header, checked, listener);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_cell_app_setting;
        }
    }

    private class ExplainItem extends ListItems.ExplainItem
    {
        ExplainItem(String header)
        {
            super(header);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_cell_app_explain;
        }
    }
}
