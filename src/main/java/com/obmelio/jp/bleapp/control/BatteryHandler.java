/*
 * Maps the first byte of a battery value to a charge state (0 discharging, 1 charging) and records
 * it through setBatteryLevel.
 */
package com.obmelio.jp.bleapp.control;

import java.util.HashMap;
import java.util.Map;

public class BatteryHandler extends AttributeParser
{
	public enum BatteryState
	{
		kDischarge((byte) 0),
		kCharging((byte) 1);

		private final byte code;

		BatteryState(byte c)
		{
			code = c;
		}

		private static final Map<Byte, BatteryState> BY_CODE = new HashMap<Byte, BatteryState>();

		static
		{
			for (BatteryState value : values())
			{
				BY_CODE.put(value.code, value);
			}
		}

		public static BatteryState fromCode(byte c)
		{
			return BY_CODE.get(c);
		}
	}

	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		if (data.length > 0)
		{
			BatteryState state = BatteryState.fromCode(data[0]);
			// Unknown codes return false without touching the state.
			if (state != null)
			{
				// The status update is sent only when the stored value changed and the device is
				// active; a known but unchanged state still returns true.
				if (device.getDeviceState().setBatteryLevel(state))
				{
					if (device.isActive())
					{
						device.notifyStatus(DapDevice.StatusType.BATTERY_LEVEL);
					}
				}
				res = true;
			}
		}
		return res;
	}

	protected BatteryHandler()
	{
		super(null);
	}
}
