/*
 * Shows the connection screen's device list, built from the singleton DeviceScanner's devices and
 * kept live while the app is resumed. onAppResume registers a scan listener and rebuilds the list
 * in this order: a progress header, activated non-legacy devices, a demo header, then legacy
 * devices missing from the scanner cache. Devices found during the scan are inserted as they
 * arrive. Each DeviceCell listens to its own device and repaints the name, light, group and signal
 * icons in its bound row. Cells must be released through onSelected before the list is rebuilt or
 * the screen stops. Tapping a row either reopens the active device's screen or selects the device
 * and starts connecting.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.LightStatusHandler;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.gatt.GattDevice;
import static com.obmelio.jp.bleapp.LogConfig.LogChannel.dbgTag;
import com.obmelio.jp.bleapp.view.ListItems;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.widget.TitledAlertBuilder;
import com.obmelio.pioneer.scsapp.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends BaseConnectFragment
{
    /**
     * Header row whose layout includes a progress indicator; it heads the scanned-device section.
     */
    private class ProgressHeader extends ListItems.TitleItem
    {
        public ProgressHeader(String title)
        {
            super(title);
        }

        @Override
        protected int getLayoutId()
        {
            return R.layout.layout_cell_device_list_header_with_progress;
        }
    }
    
    /**
     * Plain header row; it heads the demo-device section.
     */
    private class Header extends ListItems.TitleItem
    {
        Header(String title)
        {
            super(title);
        }

        @Override
        protected int getLayoutId()
        {
            return R.layout.layout_cell_device_list_header;
        }
    }

    /**
     * Holds the row's child views, looked up once by createHolder and reused by bindCell and every
     * update method.
     */
    private static class ViewHolder extends ListItems.ItemHolder {
        TextView nameView;
        ImageView stateView, groupView, rssiView;
    }
    
    /**
     * One row per device, keyed by the scanner label. The cell is also the listener that repaints
     * its own row when the device reports info or control changes.
     */
    private class DeviceCell extends ListItems.ListItem implements GattDevice.DeviceInfoListener, GattDevice.StateListener
    {

        private final String deviceId;
        private final String deviceName;
        /**
         * The scanner's selected device if its label matched this cell's id at construction, else
         * null. It sets the state icon's visibility, and it is the only device this cell registers
         * a state listener on.
         */
        private final GattDevice connectingDevice;
        /**
         * True from ACTION_DOWN until the next UP, CANCEL or OUTSIDE event, so a release only acts
         * after a press that began on this row.
         */
        private boolean selected;
        private GattDevice device;

        public DeviceCell(String id, String name)
        {
            deviceId = id;
            deviceName = name;
            // Null when the id is not in the scanner's map; every update method then skips the
            // device-dependent icons.
            device = DeviceScanner.getInstance().getDevices().get(id);
            GattDevice selectedDevice = DeviceScanner.getInstance().getSelectedDevice();
            // Labels are compared ignoring case, so an id that differs only in letter case still
            // counts as the selected device.
            if (selectedDevice != null && selectedDevice.getLabel().equalsIgnoreCase(id)){
                connectingDevice = selectedDevice;
                connectingDevice.addStateListener(this);
            }
            else{
                connectingDevice = null;
            }
            if (device != null){
                device.addInfoListener(this);
            }
        }

        /**
         * Uses the rave checkmark when the device's light style is kRave and the chill checkmark
         * for every other style. A null holder, view or device leaves the row unchanged.
         */
        private void updateDeviceIcon(ViewHolder holder, DapDevice device)
        {
            if (holder == null || holder.stateView == null || device == null) return;

            LightStatusHandler.LightStyle light = device.getDeviceState().getRaveMode().getStyle();
            Drawable img;
            if(light == LightStatusHandler.LightStyle.kRave) {
            	img = ResourceProvider.getInstance().getDrawable(R.drawable.list_check_rave);
            }else{
            	img = ResourceProvider.getInstance().getDrawable(R.drawable.list_check_chill);
            }
            holder.stateView.setImageDrawable(img);
        }
        
        /**
         * Maps RSSI to one of four icons by threshold, checked from strongest to weakest. For
         * example, -40 fails the -17 check but meets -54 and gets strength_2, while -100 falls
         * through to strength_4. A null reading or 127 hides the view and keeps its previous
         * image.
         */
        private void updateSignalStrength(ViewHolder holder, Integer rssi)
        {
        	if (holder == null || holder.rssiView == null){
        		return;
        	}
        	boolean found = true;
        	Drawable img;
        	if(rssi == null || rssi == 127){
        		found = false;
        	}else{
        		if(rssi >= -17){
        			img = getResources().getDrawable(R.drawable.cmn_ble_strength_1);
        		}else if(rssi >= -54){
        			img = getResources().getDrawable(R.drawable.cmn_ble_strength_2);
        		}else if(rssi >= -91){
        			img = getResources().getDrawable(R.drawable.cmn_ble_strength_3);
        		}else{
        			img = getResources().getDrawable(R.drawable.cmn_ble_strength_4);
        		}
        		holder.rssiView.setImageDrawable(img);
        	}
        	if(found){
        		holder.rssiView.setVisibility(View.VISIBLE);
        	}
        	else{
        		holder.rssiView.setVisibility(View.INVISIBLE);
        	}
        }

        private void updateName(ViewHolder holder, String name)
        {
            if (holder == null || holder.nameView == null) return;

            holder.nameView.setText(name);
        }

        /**
         * Shows an icon only for the paired and chain modes. Standalone or a null mode hides the
         * view, and any mode not listed in the switch leaves the view as it was.
         */
        private void updateGroupIcon(ViewHolder holder, DapDevice device)
        {
            if (holder == null || holder.groupView == null || device == null) return;
            
            Drawable icon;
            if(device.getDeviceState().getGroupMode() == null){
            	holder.groupView.setVisibility(View.INVISIBLE);
            	return;
            }
            
            switch(device.getDeviceState().getGroupMode()){
	            case kStandAlone:
	            	holder.groupView.setVisibility(View.INVISIBLE);
	                break;
	            case kPairLR:
	            	icon = ResourceProvider.getInstance().getDrawable(R.drawable.list_lr_leftright);
	            	holder.groupView.setImageDrawable(icon);
	            	holder.groupView.setVisibility(View.VISIBLE);
	            	break;
	            case kPairR:
	            	icon = ResourceProvider.getInstance().getDrawable(R.drawable.list_lr_right);
	            	holder.groupView.setImageDrawable(icon);
	            	holder.groupView.setVisibility(View.VISIBLE);
	            	break;
	            case kPairL:
	            	icon = ResourceProvider.getInstance().getDrawable(R.drawable.list_lr_left);
	            	holder.groupView.setImageDrawable(icon);
	            	holder.groupView.setVisibility(View.VISIBLE);
	            	break;
	            case kChain:
	            	icon = ResourceProvider.getInstance().getDrawable(R.drawable.list_chain_slave);
	            	holder.groupView.setImageDrawable(icon);
	            	holder.groupView.setVisibility(View.VISIBLE);
	            	break;
            }
        }

        /**
         * Only LIGHT and GROUP events repaint. The icons are read from this cell's own device
         * field cast to DapDevice, not from the gattDevice argument.
         */
        @Override
        public void onControlChanged(GattDevice gattDevice, DapDevice.ControlEvent inEvent)
        {
            switch (inEvent)
            {
                case LIGHT:
                    updateDeviceIcon((ViewHolder)getHolder(), (DapDevice)device);
                    break;
                case GROUP:
        			updateGroupIcon((ViewHolder)getHolder(), (DapDevice)device);
        			break;
				default:
					break;
            }
        }

        /**
         * State changes are ignored here; the state icon's visibility is set only in bindCell.
         */
        @Override
        public void onStateChanged(GattDevice gattDevice, GattDevice.ConnectionState state)
        {
        }

        /**
         * Updates go through getHolder(), so they reach the screen only while the cell has a bound
         * holder; the update methods return early when it is null.
         */
        @Override
        public void onRssiChanged(GattDevice gattDevice, Integer rssi)
        {
            updateSignalStrength((ViewHolder)getHolder(), rssi);
        }

        @Override
        public void onNameChanged(GattDevice gattDevice, String newName)
        {
        	updateName((ViewHolder)getHolder(), newName);
        }

        @Override
        public int getLayoutId()
        {
            return R.layout.layout_cell_device_list;
        }

        /**
         * Fills a freshly bound row from the cell's fields, then installs the touch listener that
         * performs selection. selected is reset at the end so a press left over from an earlier
         * binding cannot trigger a release.
         */
        protected void bindCell(ViewHolder holder, View view)
        {
            holder.nameView.setText(deviceName);

            if(connectingDevice != null){
            	holder.stateView.setVisibility(View.VISIBLE);
            }else{
            	holder.stateView.setVisibility(View.INVISIBLE);
            }
            updateDeviceIcon(holder, (DapDevice)device);
            updateGroupIcon(holder, (DapDevice)device);
            updateSignalStrength(holder, device == null ? null : device.getRssi());

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true on ACTION_DOWN makes the following MOVE and UP events come to
                    // this listener.
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            selected = true;
                            v.setSelected(true);
                            return true;

                        // MOVE breaks out to the final return, which yields selected and so keeps
                        // consuming events while the press lasts.
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            if (selected) {
                                selected = false;
                                ScreenNavigator.clearStartupFinished();

                                GattDevice dev = DeviceScanner.getInstance().getSelectedDevice();
                                if (getActivity() != null) {
                                    // The tapped device is already the selected DapDevice and is
                                    // active, so the app goes straight to its current screen
                                    // instead of selecting it again.
                                    if ((dev instanceof DapDevice) && dev.getLabel().equalsIgnoreCase(deviceId) && dev.isActive()) {
                                        ScreenNavigator.navigateToCurrent(getActivity(), (DapDevice) dev);
                                    }else {
                                        // selectDevice must run first so that getSelectedDevice
                                        // below returns this row's device, which is then cast to
                                        // DapDevice.
                                        DeviceScanner.getInstance().selectDevice(deviceId);
                                        // Version support check.
                                        DapDevice dap = (DapDevice) DeviceScanner.getInstance().getSelectedDevice();
                                        Boolean canUse = dap.getDeviceInfo().isSupportedVersion();
                                        // If unsupported version, we cannot connect.
                                        if ((!(dap.isLegacy())) && (canUse != null && !(canUse))) {
                                            // Both dialog handlers do nothing, so dismissing the
                                            // alert leaves the device selected and the list
                                            // unchanged.
                                            TitledAlertBuilder alert = new TitledAlertBuilder(getActivity());
                                            alert.setTitleText(getString(R.string.alert_update_device))
                                                    .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            //neutral operation.
                                                        }
                                                    })
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialogInterface) {
                                                            //cancel operation.
                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            // The hosting activity is cast to ConnectionActivity,
                                            // and showConnect takes over from here.
                                            ConnectionActivity act = (ConnectionActivity) getActivity();
                                            act.showConnect();
                                        }
                                    }
                                }
                            }
                        // ACTION_UP has no break or return and falls into this case, so every
                        // release also clears the selected flag and the pressed highlight.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            selected = false;
                            v.setSelected(false);
                            return true;
                        // Any other action returns false and is left unconsumed.
                        default:
                            return false;
                    }
                    return selected;//これないとだめ
                }
            });
            selected = false;
        }

        @Override
        protected void bindHolder(ListItems.ItemHolder holder, View view)
        {
            bindCell((ViewHolder)holder, view);
        }

        @Override
        protected ViewHolder createHolder(View view)
        {
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView)view.findViewById(R.id.device_name);
            holder.stateView = (ImageView)view.findViewById(R.id.device_state);
            holder.groupView = (ImageView)view.findViewById(R.id.group_image);
            holder.rssiView = (ImageView)view.findViewById(R.id.rssi_image);
            return holder;
        }

        /**
         * Reports the row to the adapter as not enabled; taps are handled by the touch listener
         * from bindCell instead.
         */
        @Override
        public boolean isEnabled()
        {
            return false;
        }

        /**
         * Serves as the cell's release step by removing the listeners its constructor added.
         * refreshDeviceList and onAppStop call it on every item before they discard the list.
         */
        @Override
        public void onSelected()
        {
            if(connectingDevice != null){
            	connectingDevice.removeStateListener(this);
            }
            if(device != null){
            	device.removeInfoListener(this);
            }
        }
        
    }

    ListView deviceList;
    /**
     * Only device-found events are used; scan-state changes and lost devices leave the list as it
     * is.
     */
    private DeviceScanner.ScanListener foundDeviceListener = new DeviceScanner.ScanListener()
    {
		@Override
		public void onDeviceFound(DeviceScanner inScanner, GattDevice inDevice) {
			DeviceListFragment.this.onDeviceFound(inDevice);
		}
		@Override
		public void onScanChanged(DeviceScanner inScanner, boolean inBeingScan) {
		}
		@Override
		public void onDeviceLost(DeviceScanner inScanner, GattDevice inDevice) {
		}
    };
    
    ListItems.ItemAdapter adapter;
    /**
     * Row order shared with the adapter: progress header, scanned devices, demo header, then demo
     * devices.
     */
    List<ListItems.ListItem> cells;
    ProgressHeader progressHeader;
    Header demoHeader;

    private void onDeviceFound(GattDevice device)
    {
    	dbgTag.debug("view add FoundDevice "+device.getName());
    	// Insert before the demo header and the last entry.
    	cells.add(cells.size() - 1 - 1, new DeviceCell(device.getLabel(), device.getName()));
        // The notify call makes the list view redraw with the inserted row.
        adapter.notifyDataSetChanged();
    }

    
    private void refreshDeviceList()
    {
        // Each call releases the old cells and builds a new list from the scanner's current device
        // map.
        DeviceScanner mgr = DeviceScanner.getInstance();
        //Clear old cell state.
        if (cells != null) {for (ListItems.ListItem cell : cells) cell.onSelected();}
        //Clear cells
        cells = new ArrayList<ListItems.ListItem>();
        //Add search result
        {
	        cells.add(progressHeader);
	        for(GattDevice dev : mgr.getDevices().values()){
	        	// Only non-legacy devices with an activation result go into the found section.
	        	if(dev.isLegacy() != true && dev.hasActivationResult()){
	        		dbgTag.debug("view init add FoundDevice "+dev.getName());
		        	cells.add(new DeviceCell(dev.getLabel(), dev.getName()));
	        	}
	        }
        }
        
        //Add Demo Device
            cells.add(demoHeader);//"DemoDevice"
    	    //Add demo devices that are not in the cache.
    	    for(GattDevice dev : mgr.getDevices().values()){
				// Only legacy devices qualify here, and the first section takes only non-legacy
				// ones, so no device appears in both sections.
				if(!mgr.getCachedDevices().containsKey(dev.getLabel()) && dev.isLegacy()){
					dbgTag.debug("view init add DemoDevice "+dev.getName());
					cells.add(new DeviceCell(dev.getLabel(), dev.getName()));
				}
    	    }
        // With no attached activity, the new cells are not attached to the list view.
        if(getActivity()!=null){
            adapter = new ListItems.ItemAdapter(getActivity(), cells);
            deviceList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }
    
	/**
	 * Sets deviceList and the two reused headers, which refreshDeviceList needs, so it must run
	 * before any rebuild.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View parent = super.onCreateView(inflater, container, savedInstanceState);
        TextView txt = (TextView)(parent.findViewById(R.id.turnon_label));
        txt.setText(getString(R.string.list_device_turnon));

        deviceList = (ListView)parent.findViewById(R.id.device_list);
        progressHeader = new ProgressHeader(getString(R.string.menu_device_name));
        demoHeader = new Header(getString(R.string.list_demo_device));
        
        return parent;
    }

    @Override
    public void onAppResume()
    {
    	super.onAppResume();
    	DeviceScanner mgr = DeviceScanner.getInstance();
    	// Registered before the rebuild and removed again in onAppStop.
    	mgr.addListener(foundDeviceListener);
    	refreshDeviceList();
    }

    @Override
    public void onAppStop()
    {
    	DeviceScanner mgr = DeviceScanner.getInstance();
    	// Scan callbacks are stopped first so that no cell is added after the existing ones have
    	// been released.
    	mgr.removeListener(foundDeviceListener);
    	//Clear old cell state.
        if (cells != null) {for (ListItems.ListItem cell : cells) cell.onSelected();}
    	super.onAppStop();
    }

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_connect_device_list;
	}
	
	/**
	 * Header text uses Text_006 only for a known device whose light style is not kRave; a null
	 * device or the rave style gives Text_002. The headers are null until onCreateView runs, hence
	 * the null checks.
	 */
	@Override
	protected void refreshBackImage() 
	{
		super.refreshBackImage();
		int color = 0;
		if (device != null && device.getDeviceState().getRaveMode().getStyle() != LightStatusHandler.LightStyle.kRave) {
            color = ResourceProvider.getInstance().getColor(R.color.Text_006);
		}else{
            color = ResourceProvider.getInstance().getColor(R.color.Text_002);
		}
		if(progressHeader != null) progressHeader.setTextColor(color);
		if(demoHeader != null) demoHeader.setTextColor(color);
	}

}
