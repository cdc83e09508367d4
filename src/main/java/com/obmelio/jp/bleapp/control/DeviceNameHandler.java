/*
 * Decodes the whole value as UTF-8 into the brand name of the device info, and sends DEVICE_INFO
 * when the name changed and the device is active.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class DeviceNameHandler extends AttributeParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		// An empty value skips decoding and stores an empty name; a null result from the decoder
		// makes parse return false.
		String name = "";
		if (data.length > 0)
		{
			name = ByteUtils.fromUtf8Bytes(data);
		}
		if (name != null)
		{
			if (device.getDeviceInfo().setBrandName(name))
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

	DeviceNameHandler(DapDevice d)
	{
		super(d);
	}
}
