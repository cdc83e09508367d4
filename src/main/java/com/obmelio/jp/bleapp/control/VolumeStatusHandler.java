/*
 * Reads the current volume as one unsigned byte from 0 to 255, stores it, and sends
 * VOLUME_CURRENT_STATUS when it changed and the device is active.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class VolumeStatusHandler extends AttributeParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		if (data.length > 0)
		{
			// An unsigned read means a byte of 0x80 gives a volume of 128, not -128.
			Integer newVolume = ByteUtils.readUnsignedByte(data);
			if (device.getDeviceState().setVolumeLevel(newVolume))
			{
				if (device.isActive())
				{
					device.notifyStatus(DapDevice.StatusType.VOLUME_CURRENT_STATUS);
				}
			}
			res = true;
		}
		return res;
	}

	VolumeStatusHandler(DapDevice d)
	{
		super(d);
	}
}
