/*
 * Reads an advertising version number from byte 3 of a notification of at least ten bytes, stores
 * it in the device info, and sends an ADVERSION event on change. parse always returns false.
 */
package com.obmelio.jp.bleapp.control;

public class VersionHandler extends NotifyParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;

		return res;
	}

	@Override
	public boolean handleNotification(byte[] data)
	{
		boolean res = false;
		if (data.length >= 10)
		{
			// The byte is taken as signed, so 0x80 and above give negative numbers.
			Integer verno = (int) data[3];
			if (device.getDeviceInfo().setAdVersion(verno))
			{
				res = true;
				device.notifyDeviceInfo(DapDevice.ControlEvent.ADVERSION);
			}
		}
		return res;
	}

	VersionHandler(DapDevice d)
	{
		super(d);
	}
}
