/*
 * Decodes a one-byte alert code into an AlertCode, stores it as the device state's source alert,
 * and sends an ALERT status update when the device is active. Each AlertCode carries two flags:
 * whether the alert calls for a notification, and whether it means the device shut down.
 */
package com.obmelio.jp.bleapp.control;

import java.util.HashMap;
import java.util.Map;

public class AlertHandler extends AttributeParser
{
	public enum AlertCode
	{
		kNa((byte) 0, false, false),
		kPlaybackError((byte) 1, true, false),
		kVolumeOver((byte) 2, true, false),
		kVolumeExpose((byte) 3, true, false),
		kLowBattery((byte) 4, true, false),
		kNoBatteryShutdown((byte) 5, false, true),
		kHighTemp((byte) 6, true, false),
		kHighTempShutdown((byte) 7, false, true),
		kLowTemp((byte) 8, true, false),
		kLowTempShutdown((byte) 9, false, true);

		private final byte code;

		private final boolean notify;

		private final boolean shutdown;

		AlertCode(byte c, boolean n, boolean s)
		{
			code = c;
			notify = n;
			shutdown = s;
		}

		/**
		 * Reverse lookup built once from every constant's code; a byte with no constant maps to
		 * null.
		 */
		private static final Map<Byte, AlertCode> BY_CODE = new HashMap<Byte, AlertCode>();

		static
		{
			for (AlertCode value : values())
			{
				BY_CODE.put(value.code, value);
			}
		}

		public static AlertCode fromCode(byte c)
		{
			return BY_CODE.get(c);
		}

		public boolean isShutdown()
		{
			return shutdown;
		}
	}

	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		if (data.length > 0)
		{
			AlertCode code = AlertCode.fromCode(data[0]);
			// An unknown code leaves the state untouched and makes parse return false; any known
			// code is stored and returns true, even when it repeats the previous alert.
			if (code != null)
			{
				device.getDeviceState().setSourceAlert(code);
				if (device.isActive())
				{
					device.notifyStatus(DapDevice.StatusType.ALERT);
				}
				res = true;
			}
		}
		return res;
	}

	protected AlertHandler()
	{
		super(null);
	}
}
