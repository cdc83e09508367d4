/*
 * Maps a one-byte sleep-timer code to a preset and stores it, sending SLEEP_TIMER_STATUS when it
 * changes.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;
import java.util.HashMap;
import java.util.Map;

public class SleepTimerStatusHandler extends AttributeParser
{
	/**
	 * Codes 0 to 3 select off, 30, 60 or 90 minutes; the code and the minute count are separate
	 * values.
	 */
	public enum SleepTimerPreset
	{
		kOff((byte) 0, (byte) 0),
		k30((byte) 1, (byte) 30),
		k60((byte) 2, (byte) 60),
		k90((byte) 3, (byte) 90);

		private final byte code;
		private final byte minutes;

		SleepTimerPreset(byte c, byte m)
		{
			code = c;
			minutes = m;
		}

		private static final Map<Byte, SleepTimerPreset> BY_CODE = new HashMap<Byte, SleepTimerPreset>();

		static
		{
			for (SleepTimerPreset value : values())
			{
				BY_CODE.put(value.code, value);
			}
		}

		public static SleepTimerPreset fromCode(byte c)
		{
			return BY_CODE.get(c);
		}

		public byte[] toBytes()
		{
			return ByteUtils.byteToBytes(code);
		}

		public int getMinutes()
		{
			return minutes;
		}
	}

	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		if (data.length > 0)
		{
			// A code above 3 gives null, which is still passed to setSleepTimer; any non-empty
			// value returns true.
			SleepTimerPreset preset = SleepTimerPreset.fromCode(data[0]);
			if (device.getDeviceState().setSleepTimer(preset))
			{
				// This update goes out on any change, whether or not the device is active.
				device.notifyStatus(DapDevice.StatusType.SLEEP_TIMER_STATUS);
			}
			res = true;
		}
		return res;
	}

	SleepTimerStatusHandler(DapDevice d)
	{
		super(d);
	}
}
