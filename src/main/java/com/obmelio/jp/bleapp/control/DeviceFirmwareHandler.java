package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class DeviceFirmwareHandler extends AttributeParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		String modelNumber = "";
		if (data.length > 0)
		{
			modelNumber = ByteUtils.fromUtf8Bytes(data);
		}
		if (modelNumber != null)
		{
			if (device.resetActivation().setModelNumber(modelNumber))
			{
				if (device.isActive())
				{
					device.addActivationListener(DapDevice.StatusType.DEVICE_INFO);
				}
			}
			res = true;
		}
		return res;
	}

	DeviceFirmwareHandler(DapDevice d)
	{
		super(d);
	}
}
