package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class DeviceFirmwareHandler extends AttributeParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		String fwver = "";
		if (data.length > 0)
		{
			fwver = ByteUtils.fromUtf8Bytes(data);
		}
		if (fwver != null)
		{
			if (device.resetActivation().setModelNumber(fwver))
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
