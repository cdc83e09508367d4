/*
 * Decodes the whole value as UTF-8 into the software revision of the device info, and sends
 * DEVICE_INFO when it changed and the device is active.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class SwRevisionHandler extends AttributeParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		// An empty value stores an empty revision; a null result from the decoder makes parse
		// return false.
		String swrev = "";
		if (data.length > 0)
		{
			swrev = ByteUtils.fromUtf8Bytes(data);
		}
		if (swrev != null)
		{
			if (device.getDeviceInfo().setSwRevision(swrev))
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

	SwRevisionHandler(DapDevice d)
	{
		super(d);
	}
}
