/*
 * Reads the room number from byte 9 of a notification of at least ten bytes, and sends a ROOM_NUM
 * control event when it changes. parse handles no attribute data and always returns false.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.AppServices;

public class RoomNumberHandler extends NotifyParser
		implements AppServices.DeviceNameListener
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
			// The byte is taken as signed, so values of 0x80 and above become negative.
			Integer roomNo = (int) data[9];
			if (device.getDeviceState().setRoomNo(roomNo))
			{
				res = true;
				String devName = device.getLabel();
				// A non-zero room number clears any saved nickname for the device's label. This
				// handler is passed as the save listener, and onResult ignores the outcome.
				if (roomNo != 0 && AppServices.getInstance().getNickname(devName).length() > 0)
				{
					AppServices.getInstance().saveNickname(this, devName, "");
				}
				device.notifyDeviceInfo(DapDevice.ControlEvent.ROOM_NUM);
			}
		}
		return res;
	}

	@Override
	public void onResult(boolean b)
	{
		// nothing to do
	}

	RoomNumberHandler(DapDevice d)
	{
		super(d);
	}
}
