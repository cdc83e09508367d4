/*
 * Decodes one playback status byte that packs three fields: the playback state in the low nibble,
 * the repeat mode in bits 4-5 and the shuffle mode in bits 6-7. It stores all three in the device
 * state. When the device is active, it may request fresh availability, clears the source for
 * inactive states, and sends status updates. Each enum has a kMask constant that is used to pull
 * its field out of the byte.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;
import java.util.HashMap;
import java.util.Map;

public class PlaybackStatusHandler extends AttributeParser
{
	public enum ShuffleMode
	{
		kShuffleOff((byte) 0x00),
		kShuffleAll((byte) 0x40),
		/**
		 * 0x80 has its own constant, so a byte with only bit 7 set still decodes.
		 */
		kRsv((byte) 0x80),
		kMask((byte) 0xC0);

		private final byte code;

		ShuffleMode(byte c)
		{
			code = c;
		}

		private static final Map<Byte, ShuffleMode> BY_CODE = new HashMap<Byte, ShuffleMode>();

		static
		{
			for (ShuffleMode value : values())
			{
				BY_CODE.put(value.code, value);
			}
		}

		public static ShuffleMode fromCode(byte c)
		{
			return BY_CODE.get(c);
		}

		public byte[] toBytes()
		{
			return ByteUtils.byteToBytes(code);
		}
	}

	public enum RepeatMode
	{
		kRepeatOff(((byte) 0x00)),
		kRepeatOne(((byte) 0x10)),
		kRepeatAll(((byte) 0x20)),
		kMask(((byte) 0x30));

		private final byte code;

		RepeatMode(byte c)
		{
			code = c;
		}

		private static final Map<Byte, RepeatMode> BY_CODE = new HashMap<Byte, RepeatMode>();

		static
		{
			for (RepeatMode value : values())
			{
				BY_CODE.put(value.code, value);
			}
		}

		public static RepeatMode fromCode(byte c)
		{
			return BY_CODE.get(c);
		}

		public byte[] toBytes()
		{
			return ByteUtils.byteToBytes(code);
		}
	}

	public enum PlaybackState
	{
		kPlayNone(((byte) 0x00)),
		kPlay(((byte) 0x01)),
		kPause(((byte) 0x02)),
		kFastForward(((byte) 0x03)),
		kFastReverse(((byte) 0x04)),
		kStop(((byte) 0x05)),
		kReadingWriting(((byte) 0x06)),
		kMask(((byte) 0x0F));

		private final byte code;

		PlaybackState(byte c)
		{
			code = c;
		}

		private static final Map<Byte, PlaybackState> BY_CODE = new HashMap<Byte, PlaybackState>();

		static
		{
			for (PlaybackState value : values())
			{
				BY_CODE.put(value.code, value);
			}
		}

		public static PlaybackState fromCode(byte c)
		{
			return BY_CODE.get(c);
		}

		public byte[] toBytes()
		{
			return ByteUtils.byteToBytes(code);
		}

		/**
		 * kPlayNone, kReadingWriting and kMask count as inactive.
		 */
		public boolean isActive()
		{
			boolean result = false;
			switch (this)
			{
				case kPlay:
				case kPause:
				case kStop:
				case kFastForward:
				case kFastReverse:
					result = true;
			}
			return result;
		}
	}

	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		if (data.length > 0)
		{
			PlaybackState oldState = device.getDeviceState().getPlaybackStatus();
			// Masking splits the byte into its fields; for example 0x61 gives state 0x01 (kPlay),
			// repeat 0x20 (kRepeatAll) and shuffle 0x40 (kShuffleAll). Casting back to byte keeps
			// the signed codes 0x80 and 0xC0 equal to their map keys.
			int stateCode = data[0] & PlaybackState.kMask.code;
			PlaybackState newState = PlaybackState.fromCode((byte) stateCode);
			// Nibbles 7 to 14 have no constant, so parse returns false and stores none of the
			// three fields.
			if (newState != null)
			{
				device.getDeviceState().setPlaybackStatus(newState);
				// The repeat and shuffle setters report whether their value changed; only a change
				// triggers the matching notification below.
				boolean repeatSet = device.getDeviceState().setRepeatMode(RepeatMode.fromCode((byte) (data[0] & RepeatMode.kMask.code)));
				boolean shuffleSet = device.getDeviceState().setShuffleMode(ShuffleMode.fromCode((byte) (data[0] & ShuffleMode.kMask.code)));
				if (device.isActive())
				{
					// Availability is read again only on a real state change, and not while the
					// device is reading or writing.
					if (newState != PlaybackState.kReadingWriting
							&& oldState != newState)
					{
						device.readPlaybackAvailability();
					}
					// A stopped-style inactive state drops the current source from the device
					// state.
					if (!newState.isActive())
					{
						device.getDeviceState().clearSource();
					}
					device.notifyStatus(DapDevice.StatusType.PLAYBACK_STATUS);
					if (repeatSet)
						device.notifyStatus(DapDevice.StatusType.PLAYBACK_REPEAT);
					if (shuffleSet)
						device.notifyStatus(DapDevice.StatusType.PLAYBACK_SHUFFLE);
				}
				res = true;
			}
		}
		return res;
	}

	PlaybackStatusHandler(DapDevice d)
	{
		super(d);
	}
}
