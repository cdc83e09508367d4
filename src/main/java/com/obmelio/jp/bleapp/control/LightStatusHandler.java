/*
 * Tracks the device's light state from two inputs. parse reads a one-byte LightState code from an
 * attribute, while handleNotification reads a LightMode byte from a packet of at least ten bytes.
 * Both store the result with setRaveMode. On a change, parse sends a LIGHT status update if the
 * device is active, and handleNotification sends a LIGHT control event. A LightState code holds
 * its style in the high nibble and its level in the low nibble.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;
import java.util.HashMap;
import java.util.Map;

public class LightStatusHandler extends NotifyParser
{
	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		if (data.length > 0)
		{
			// An unknown code gives null, which is still passed to setRaveMode; parse returns true
			// for any non-empty value, whatever setRaveMode reports.
			LightState state = LightState.fromCode(data[0]);
			if (device.getDeviceState().setRaveMode(state))
			{
				if (device.isActive())
				{
					device.notifyStatus(DapDevice.StatusType.LIGHT);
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
			// Byte 5 of the notification holds the mode: 0 off, 1 rave, 2 chill.
			byte modeCode = data[5];
			// Rave and chill always select the Hi level of their style. Off keeps the current
			// style at level kOff, so a current kChillMid becomes kChillOff (0x20).
			LightMode mode = LightMode.fromCode(modeCode);
			// an off light keeps its style; an unknown mode changes nothing
			LightState state = mode == LightMode.kRave ? LightState.kRaveHi
					: mode == LightMode.kChill ? LightState.kChillHi
					: mode == LightMode.kOff ? LightState.fromStyleAndLevel(
							device.getDeviceState().getRaveMode().getStyle(), LightLevel.kOff)
					: null;
			// Only a change counts as handled, so a repeat of the same mode returns false and
			// sends no event.
			if (device.getDeviceState().setRaveMode(state))
			{
				res = true;
				device.notifyDeviceInfo(DapDevice.ControlEvent.LIGHT);
			}
		}
		return res;
	}

	/**
	 * Level codes fill the low nibble of a LightState code; 0 means the light is off.
	 */
	public enum LightLevel
	{
		kOff((byte) 0),
		kHi(((byte) 0x01)),
		kMid(((byte) 0x02)),
		kLo(((byte) 0x03));

		private final byte code;

		LightLevel(byte c)
		{
			code = c;
		}
	}

	/**
	 * Style codes fill the high nibble of a LightState code.
	 */
	public enum LightStyle
	{
		kRave(((byte) 0x10)),
		kChill(((byte) 0x20));

		private final byte code;

		LightStyle(byte c)
		{
			code = c;
		}
	}

	public enum LightState
	{
		kRaveOff(((byte) 0x10), LightStyle.kRave, LightLevel.kOff),
		kRaveHi(((byte) 0x11), LightStyle.kRave, LightLevel.kHi),
		kRaveMid(((byte) 0x12), LightStyle.kRave, LightLevel.kMid),
		kRaveLo(((byte) 0x13), LightStyle.kRave, LightLevel.kLo),
		kChillOff(((byte) 0x20), LightStyle.kChill, LightLevel.kOff),
		kChillHi(((byte) 0x21), LightStyle.kChill, LightLevel.kHi),
		kChillMid(((byte) 0x22), LightStyle.kChill, LightLevel.kMid),
		kChillLo(((byte) 0x23), LightStyle.kChill, LightLevel.kLo);

		private final byte code;
		private final LightStyle style;
		private final LightLevel level;

		LightState(byte c, LightStyle s, LightLevel lv)
		{
			code = c;
			style = s;
			level = lv;
		}

		private static final Map<Byte, LightState> BY_CODE = new HashMap<Byte, LightState>();

		static
		{
			for (LightState value : values())
			{
				BY_CODE.put(value.code, value);
			}
		}

		public static LightState fromCode(byte c)
		{
			return BY_CODE.get(c);
		}

		public static LightState fromStyleAndLevel(LightStyle style, LightLevel level)
		{
			// Joins style and level with OR; for example kChill 0x20 | kLo 0x03 = 0x23, which
			// gives kChillLo.
			return BY_CODE.get((byte) (style.code | level.code));
		}

		public byte[] toBytes()
		{
			return ByteUtils.byteToBytes(code);
		}

		public LightStyle getStyle()
		{
			return style;
		}

		public LightLevel getLevel()
		{
			return level;
		}
	}

	public enum LightMode
	{
		kOff((byte) 0),
		kRave((byte) 1),
		kChill((byte) 2);

		private final byte code;

		LightMode(byte c)
		{
			code = c;
		}

		private static final Map<Byte, LightMode> BY_CODE = new HashMap<Byte, LightMode>();

		static
		{
			for (LightMode value : values())
			{
				BY_CODE.put(value.code, value);
			}
		}

		public static LightMode fromCode(byte c)
		{
			return BY_CODE.get(c);
		}
	}

	LightStatusHandler(DapDevice d)
	{
		super(d);
	}
}
