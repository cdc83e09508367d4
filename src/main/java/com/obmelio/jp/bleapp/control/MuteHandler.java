/*
 * Reads a one-byte mute code (0 not available, 1 off, 2 on) into the device state's mute status,
 * and sends MUTE_STATUS when it changes.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;
import java.util.HashMap;
import java.util.Map;

public class MuteHandler extends AttributeParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		if (data.length > 0)
		{
			MuteState state = MuteState.fromCode(data[0]);
			// Unlike handlers that check isActive, this sends the update on any change whether or
			// not the device is active. parse returns true for any non-empty value.
			if (device.getDeviceState().setMuteStatus(state))
			{
				device.notifyStatus(DapDevice.StatusType.MUTE_STATUS);
			}
			res = true;
		}
		return res;
	}

	public enum MuteState
	{
		kNa((byte) 0),
		kOff((byte) 1),
		kOn((byte) 2);

		private final byte code;

		MuteState(byte c)
		{
			code = c;
		}

		private static final Map<Byte, MuteState> BY_CODE = new HashMap<Byte, MuteState>();

		static
		{
			for (MuteState value : values())
			{
				BY_CODE.put(value.code, value);
			}
		}

		public static MuteState fromCode(byte c)
		{
			return BY_CODE.get(c);
		}

		/**
		 * Encodes the state back to its single code byte, for writing to the device.
		 */
		public byte[] toBytes()
		{
			return ByteUtils.byteToBytes(code);
		}
	}

	MuteHandler(DapDevice d)
	{
		super(d);
	}
}
