/*
 * Stores the first byte as the elapsed sleep-timer value, and sends SLEEP_TIMER_ELAPSED when it
 * changes.
 */
package com.obmelio.jp.bleapp.control;

public class SleepTimerElapsedHandler extends AttributeParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		if (data.length > 0)
		{
			// The byte is taken as signed, so values above 127 become negative. The update is not
			// gated on isActive.
			if (device.getDeviceState().setSleepTimerElapsed(Integer.valueOf(data[0])))
			{
				device.notifyStatus(DapDevice.StatusType.SLEEP_TIMER_ELAPSED);
			}
			res = true;
		}
		return res;
	}

	SleepTimerElapsedHandler(DapDevice d)
	{
		super(d);
	}
}
