/*
 * Maps a one-byte playback source code to a PlaybackSource and stores it in the device state. When
 * the source changes, it asks the device to read the playback status again and then sends
 * PLAYBACK_SOURCE.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;
import java.util.HashMap;
import java.util.Map;

public class PlaybackSourceHandler extends AttributeParser
{
	public enum PlaybackSource
	{
		/**
		 * Each source has a display label; kSourceNone has an empty one.
		 */
		kSourceNone((byte) 0, ""),
		kBluetooth((byte) 7, "bluetooth"),
		kUsb((byte) 8, "USB"),
		kAux((byte) 9, "AUX"),
		kChain((byte) 10, "Analog Chain");

		private final byte code;
		private final String label;

		PlaybackSource(byte c, String l)
		{
			code = c;
			label = l;
		}

		private static final Map<Byte, PlaybackSource> BY_CODE = new HashMap<Byte, PlaybackSource>();

		static
		{
			for (PlaybackSource value : values())
			{
				BY_CODE.put(value.code, value);
			}
		}

		public static PlaybackSource fromCode(byte c)
		{
			return BY_CODE.get(c);
		}

		public byte[] toBytes()
		{
			return ByteUtils.byteToBytes(code);
		}
	}

	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		if (data.length > 0)
		{
			PlaybackSource source = PlaybackSource.fromCode(data[0]);
			// Codes without a constant, such as 1 to 6, return false and change nothing.
			if (source != null)
			{
				if (device.getDeviceState().setPlaybackSource(source))
				{
					// Re-reading the status comes before the source notification. This update is
					// not gated on isActive.
					device.readPlaybackStatus();
					device.notifyStatus(DapDevice.StatusType.PLAYBACK_SOURCE);
				}
				res = true;
			}
		}
		return res;
	}

	PlaybackSourceHandler(DapDevice d)
	{
		super(d);
	}
}
