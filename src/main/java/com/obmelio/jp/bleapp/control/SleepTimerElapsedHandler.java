package com.obmelio.jp.bleapp.control;

public class SleepTimerElapsedHandler extends AttributeParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		if (data.length > 0)
		{
			if (device.requestConnect().setSleepTimerElapsed(Integer.valueOf(data[0])))
			{
				device.addActivationListener(DapDevice.StatusType.SLEEP_TIMER_ELAPSED);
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
