/*
 * Reads a 16-bit bit mask that lists which playback operations the device currently allows, and
 * stores it in the device state. Before storing, it logs every flag's old and new value. It sends
 * PLAYBACK_OPERATION_AVAILABILITY when the device is active.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.LogConfig;
import com.obmelio.jp.bleapp.util.ByteUtils;

public class PlaybackAvailabilityHandler extends AttributeParser
{
	/**
	 * Each constant is one bit of the mask, so several can be set at once; for example a mask of
	 * 0x0103 means play, pause and repeat are available.
	 */
	public enum PlaybackAvailability
	{
		kPlayAvailable(0x01),
		kPauseAvailable(0x02),
		kStopAvailable(0x04),
		kPrevAvailable(0x08),
		kNextAvailable(0x10),
		kFastForwardAvailable(0x20),
		kFastReverseAvailable(0x40),
		kTimeSeekAvailable(0x80),
		kRepeatAvailable(0x100),
		kShuffleAvailable(0x200),
		kThumbsUpAvailable(0x400),
		kThumbsDownAvailable(0x800),
		kPrev2Available(0x1000);

		private final int flag;

		PlaybackAvailability(int f)
		{
			flag = f;
		}

		public int getFlag()
		{
			return flag;
		}

		/**
		 * A null mask counts as nothing supported. This lets the first log lines work before any
		 * mask has been stored, when the old state can be null.
		 */
		public boolean isSupported(Integer state)
		{
			return state != null && ((state & flag) != 0);
		}
	}

	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		// At least two bytes are needed for the 16-bit mask; shorter values return false and
		// change nothing.
		if (data.length >= 2)
		{
			Integer oldState = device.getDeviceState().getPlaybackAvailability();
			Integer newState = ByteUtils.readShortLE(data);
			// Shows both masks as four hex digits; with a null old state, String.format prints
			// "null" in its place.
			LogConfig.LogChannel.cmdTag.info("Availability = " + String.format("%04X -> %04X", oldState, newState));
			// The following lines log, flag by flag, whether each operation was available before
			// and after, in enum order.
			LogConfig.LogChannel.cmdTag.info(" play   : " + String.valueOf(PlaybackAvailability.kPlayAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kPlayAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" pause  : " + String.valueOf(PlaybackAvailability.kPauseAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kPauseAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" stop  : " + String.valueOf(PlaybackAvailability.kStopAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kStopAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" prev   : " + String.valueOf(PlaybackAvailability.kPrevAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kPrevAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" next   : " + String.valueOf(PlaybackAvailability.kNextAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kNextAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" ff     : " + String.valueOf(PlaybackAvailability.kFastForwardAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kFastForwardAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" fr     : " + String.valueOf(PlaybackAvailability.kFastReverseAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kFastReverseAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" seek   : " + String.valueOf(PlaybackAvailability.kTimeSeekAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kTimeSeekAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" repeat : " + String.valueOf(PlaybackAvailability.kRepeatAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kRepeatAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" shuffle: " + String.valueOf(PlaybackAvailability.kShuffleAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kShuffleAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" thumup : " + String.valueOf(PlaybackAvailability.kThumbsUpAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kThumbsUpAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" thumdw : " + String.valueOf(PlaybackAvailability.kThumbsDownAvailable.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kThumbsDownAvailable.isSupported(newState)));
			LogConfig.LogChannel.cmdTag.info(" prev2  : " + String.valueOf(PlaybackAvailability.kPrev2Available.isSupported(oldState)) + " -> " + String.valueOf(PlaybackAvailability.kPrev2Available.isSupported(newState)));
			// The new mask is stored without comparing it to the old one, so an active device is
			// notified even when nothing changed.
			device.getDeviceState().setPlaybackAvailability(newState);
			if (device.isActive())
			{
				device.notifyStatus(DapDevice.StatusType.PLAYBACK_OPERATION_AVAILABILITY);
			}
			res = true;
		}
		return res;
	}

	PlaybackAvailabilityHandler(DapDevice d)
	{
		super(d);
	}
}
