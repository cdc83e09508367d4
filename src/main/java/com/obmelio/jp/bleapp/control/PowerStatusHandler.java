/*
 * Tracks the device's power state from two inputs: parse reads a one-byte code, and
 * handleNotification reads bits from byte 4 of a packet of at least ten bytes. Both store it with
 * setPowerMode. On a change, parse sends a POWER status update if the device is active, and
 * handleNotification sends a POWER control event.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;
import java.util.HashMap;
import java.util.Map;

public class PowerStatusHandler extends NotifyParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		if (data.length > 0)
		{
			// An unknown code gives null, which is still passed to setPowerMode; any non-empty
			// value returns true.
			PowerState state = PowerState.fromCode(data[0]);
			if (device.getDeviceState().setPowerMode(state))
			{
				if (device.isActive())
				{
					device.notifyStatus(DapDevice.StatusType.POWER);
				}
			}
			res = true;
		}
		return res;
	}

	@Override
	public boolean handleNotification(byte[] data)
	{
		boolean res = false;
		if (data.length >= 10)
		{
			// Bits 4-5 of byte 4 hold the state; for example 0x25 >> 4 = 2, and 2 & 3 = 2 gives
			// kStandby. The mask drops the sign bits that the shift copies in from a negative
			// byte.
			int powerCode = (data[4] >> 4) & PowerState.kMask.code;
			PowerState state = PowerState.fromCode((byte) powerCode);
			if (device.getDeviceState().setPowerMode(state))
			{
				res = true;
				device.notifyDeviceInfo(DapDevice.ControlEvent.POWER);
			}
		}
		return res;
	}

	public enum PowerState
	{
		kOn((byte) 0),
		kOff((byte) 1),
		kStandby((byte) 2),
		kMask((byte) 0x03);

		private final byte code;

		PowerState(byte c)
		{
			code = c;
		}

		private static final Map<Byte, PowerState> BY_CODE = new HashMap<Byte, PowerState>();

		static
		{
			for (PowerState value : values())
			{
				BY_CODE.put(value.code, value);
			}
		}

		public static PowerState fromCode(byte c)
		{
			return BY_CODE.get(c);
		}

		public byte[] toBytes()
		{
			return ByteUtils.byteToBytes(code);
		}
	}

	PowerStatusHandler(DapDevice d)
	{
		super(d);
	}
}
