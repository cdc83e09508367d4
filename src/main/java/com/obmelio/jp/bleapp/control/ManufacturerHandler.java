/*
 * Decodes the whole value as UTF-8 into the manufacturer name of the device info, and sends
 * DEVICE_INFO when the name changed and the device is active.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class ManufacturerHandler extends AttributeParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		// An empty value stores an empty name; a null result from the decoder makes parse return
		// false.
		String mfrname = "";
		if (data.length > 0)
		{
			mfrname = ByteUtils.fromUtf8Bytes(data);
		}
		if (mfrname != null)
		{
			if (device.getDeviceInfo().setManufacturer(mfrname))
			{
				if (device.isActive())
				{
					device.notifyStatus(DapDevice.StatusType.DEVICE_INFO);
				}
			}
			res = true;
		}
		return res;
	}

	ManufacturerHandler(DapDevice d)
	{
		super(d);
	}
}
