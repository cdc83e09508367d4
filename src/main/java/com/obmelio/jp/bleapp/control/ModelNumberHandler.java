/*
 * Decodes the whole value as UTF-8 into the model number of the device info, and sends DEVICE_INFO
 * when it changed and the device is active.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class ModelNumberHandler extends AttributeParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		// An empty value stores an empty model number; a null result from the decoder makes parse
		// return false.
		String modelNumber = "";
		if (data.length > 0)
		{
			modelNumber = ByteUtils.fromUtf8Bytes(data);
		}
		if (modelNumber != null)
		{
			if (device.getDeviceInfo().setModelNumber(modelNumber))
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

	ModelNumberHandler(DapDevice d)
	{
		super(d);
	}
}
