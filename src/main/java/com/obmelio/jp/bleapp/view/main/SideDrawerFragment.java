/*
 * Builds the side drawer menu for the device screens. It holds one header and five entries: switch
 * device, sleep timer, device info, and two how-to screens. The entries that open a screen then
 * close the drawer through the hosting MainActivity, which is also cast to BaseDeviceActivity to
 * reach its device. Between onAppResume and onAppStop the fragment listens to the selected
 * device's status and switches the sleep timer entry's text colour with the power state; that
 * entry acts only while power is kOn. Flicking left closes the drawer, and the list is resized to
 * show all rows.
 */
package com.obmelio.jp.bleapp.view.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DapDevice.StatusType;
import com.obmelio.jp.bleapp.control.DeviceState;
import com.obmelio.jp.bleapp.control.PowerStatusHandler.PowerState;
import com.obmelio.jp.bleapp.view.BleFragment;
import com.obmelio.jp.bleapp.view.ListItems;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.widget.FlickFrame;
import com.obmelio.pioneer.scsapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment for the drawer menu.
 */
public class SideDrawerFragment extends BleFragment implements DapDevice.StatusListener {
    // Members.
    MenuItem sleepTimerItem;
    /**
     * Kept as a field so its text colour can be updated.
     */
    MenuItem deviceInfoItem;
    /**
     * Selected device, taken in onAppResume and null until then. onStatusChanged ignores events
     * while it is null, but the device-select and sleep-timer actions read it directly.
     */
    DapDevice device;

    /*************************************************************************
     * Methods
     *************************************************************************/

    /**
     * Fit the heights of the ListView to its contents.
     * @param listView list view to update.
     */
    private void fitListHeight(ListView listView) {
        // Measures each row at most the list's current width with unbounded height, then adds
        // their heights plus one divider between each pair. For example, six rows of 48px with 1px
        // dividers give 288 + 5 = 293px.
        Adapter listAdapter = listView.getAdapter();

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Closes the drawer.
     */
    private void closeDrawer() {
        // Does nothing while the fragment is detached; otherwise the host must be a MainActivity
        // for the cast to succeed.
        if (getActivity() != null) ((MainActivity) getActivity()).closeSideDrawer();
    }

    /**
     * Refreshes the tint of the sleep timer text.
     */
    private void updateSleepTimerTint() {
        // Every power mode other than kOn gets the second colour, which matches the sleep-timer
        // action ignoring taps in those modes.
        if (device.getDeviceState().getPowerMode() == PowerState.kOn)
            sleepTimerItem.setTextColor(getResources().getColor(R.color.Text_003));
        else
            sleepTimerItem.setTextColor(getResources().getColor(R.color.Text_007));
    }

    /*************************************************************************
     * Override - Fragment
     *************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout.
        View rootView = inflater.inflate(R.layout.fragment_sidedrawer, container, false);

        // Setup interaction.
        float closeDistance = 50 * getResources().getDisplayMetrics().density;
        // The flick threshold is 50dp converted to pixels, for example 100px at density 2.0.
        FlickFrame flickFrame = (FlickFrame) rootView.findViewById(R.id.flick_frame);
        flickFrame.setDistance(closeDistance);
        flickFrame.setListener(new FlickFrame.LeftListener() {
            @Override
            public void onFlick() {
                closeDrawer();
            }
        });

        ListView menuList = (ListView) rootView.findViewById(R.id.menu_list);

        // Create list.
        List<ListItems.ListItem> items = new ArrayList<ListItems.ListItem>();
        items.add(new MenuItem(ResourceProvider.getInstance().getString(R.string.sidedrawer_device_select),
            new ListItems.ClickAction() { @Override public void perform() {
                // Resets the device mode to VOLUME and marks startup finished before opening the
                // connection screen. Unlike the other entries, this one does not call closeDrawer.
                device.getDeviceState().setMode(DeviceState.DeviceMode.VOLUME);
                ScreenNavigator.markStartupFinished();
                ScreenNavigator.openConnection(getActivity());
            }}));
        sleepTimerItem = new MenuItem(ResourceProvider.getInstance().getString(R.string.sidedrawer_sleep_timer),
            new ListItems.ClickAction() { @Override public void perform() {
                // While power is not kOn the tap does nothing, and the drawer stays open.
                if (device.getDeviceState().getPowerMode() == PowerState.kOn) {
                    // Navigation takes the device from the hosting activity rather than this
                    // fragment's field, so the host must be a BaseDeviceActivity.
                    if (getActivity() != null)
                        ScreenNavigator.openSleepTimer(getActivity(), ((BaseDeviceActivity) getActivity()).device);
                    closeDrawer();
                }
            }});
        items.add(sleepTimerItem);
        deviceInfoItem = new MenuItem(ResourceProvider.getInstance().getString(R.string.sidedrawer_device_info),
            new ListItems.ClickAction() { @Override public void perform() {
                if (getActivity() != null)
                    ScreenNavigator.openSettingRoot(getActivity(), ((BaseDeviceActivity) getActivity()).device);
                closeDrawer();
            }});
        items.add(deviceInfoItem);
        items.add(new HeaderItem(ResourceProvider.getInstance().getString(R.string.sidedrawer_howto)));
        items.add(new MenuItem(ResourceProvider.getInstance().getString(R.string.sidedrawer_howto_stereopair),
            new ListItems.ClickAction() { @Override public void perform() {
                if (getActivity() != null)
                    ScreenNavigator.openStereoPairHowto(getActivity(), ((BaseDeviceActivity) getActivity()).device);
                closeDrawer();
            }}));
        items.add(new MenuItem(ResourceProvider.getInstance().getString(R.string.sidedrawer_howto_analogchain),
            new ListItems.ClickAction() { @Override public void perform() {
                if (getActivity() != null)
                    ScreenNavigator.openAnalogChainHowto(getActivity(), ((BaseDeviceActivity) getActivity()).device);
                closeDrawer();
            }}));
        // Six rows in this order: device select, sleep timer, device info, the how-to header,
        // stereo pair and analog chain.
        menuList.setAdapter(new ListItems.ItemAdapter(getActivity(), items));
        // Height is fixed right after the adapter is set, before the list has been laid out.
        menuList.invalidateViews();

        // Fixes lists to show full items.
        fitListHeight(menuList);
        return rootView;
    }

    /*************************************************************************
     * Override - DapDevice
     *************************************************************************/

    @Override
    public void onStatusChanged(DapDevice source, StatusType type) {
        // Insure active fragment views are up to date.
        if ((device != null) && (type == StatusType.POWER))
            updateSleepTimerTint();
    }

    /*************************************************************************
     * Override - BleFragment
     *************************************************************************/

    @Override
    protected void onAppResume() {
        // Expects the scanner to have a selected DapDevice; the result is cast and used without a
        // null check.
        this.device = (DapDevice) DeviceScanner.getInstance().getSelectedDevice();
        this.device.addStatusListener(this);
        // Applies the colour immediately, because power may have changed while no listener was
        // registered.
        updateSleepTimerTint();
    }

    @Override
    public void onAppStop() {
        // Pairs with onAppResume. The null check covers a stop that had no earlier resume.
        if (this.device != null) this.device.removeStatusListener(this);
    }

    /*************************************************************************
     * Items
     *************************************************************************/

    /**
     * Base menu item.
     */
    private static class MenuItem extends ListItems.DetailItem {

        /**
         * Entries carry no detail text; only the name and the click action are used.
         */
        MenuItem(String name, ListItems.ClickAction action) {
            super(name, null, action);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_cell_sidedrawer;
        }

    }

    /**
     * Header menu item.
     */
    private static class HeaderItem extends ListItems.TitleItem {

        /**
         * Header rows take only a title and use their own cell layout.
         */
        HeaderItem(String name) {
            super(name);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_cell_sidedrawer_header;
        }

    }

}
