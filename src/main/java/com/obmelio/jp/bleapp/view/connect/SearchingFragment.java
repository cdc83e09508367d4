/*
 * Connection page shown while searching, with a rotating progress image whose drawable follows the
 * current device's light style.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmelio.jp.bleapp.control.LightStatusHandler;
import com.obmelio.jp.bleapp.view.widget.RotateView;
import com.obmelio.pioneer.scsapp.R;

public class SearchingFragment extends BaseConnectFragment
{
	private RotateView progressBar;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View parent = super.onCreateView(inflater, container, savedInstanceState);
		progressBar = (RotateView)parent.findViewById(R.id.progress_bar);
		return parent;
	}
	@Override
	protected int getLayoutId() {
	    return R.layout.fragment_connect_searching;
	}
	
	/**
	 * Uses the rave loading image when no device is known or its style is kRave, and the chill
	 * image otherwise. progressBar is set only once onCreateView has run.
	 */
	@Override
	protected void refreshBackImage() 
	{
		super.refreshBackImage();
		int img = 0;
		if ((device == null) || (device.getDeviceState().getRaveMode().getStyle() == LightStatusHandler.LightStyle.kRave)) {
			img = R.drawable.cmn_loading_rave;
		}else{
			img = R.drawable.cmn_loading_chill;
		}
		progressBar.setDrawable(img);
	}
}
