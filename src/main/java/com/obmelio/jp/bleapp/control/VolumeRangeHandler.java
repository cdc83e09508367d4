/*
 * Reads a volume range of three unsigned bytes (minimum, maximum, step) and stores it in the
 * device state. It sends VOLUME_RANGE when the range changed and the device is active.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class VolumeRangeHandler extends AttributeParser
{
	public static class VolumeRange
	{
		final int min;

		final int max;

		final int step;

		public VolumeRange(int mn, int max, int st)
		{
			min = mn;
			this.max = max;
			step = st;
		}

		public int getMin()
		{
			return min;
		}

		/**
		 * Compares all three fields by value, for use when checking whether a newly read range
		 * differs from the stored one.
		 */
		public boolean sameAs(VolumeRange another)
		{
			return min == another.min
					&& max == another.max
					&& step == another.step;
		}

		public int getMax()
		{
			return max;
		}

		public int getStep()
		{
			return step;
		}

		/**
		 * Writes back in the same min, max, step order as parse reads. Each value keeps only its
		 * low 8 bits, so values from 0 to 255 survive a round trip.
		 */
		public byte[] toBytes()
		{
			return new byte[]
					{
							(byte) min,
							(byte) max,
							(byte) step
					};
		}
	}

	@Override
	public boolean parse(byte[] data)
	{
		boolean res = false;
		// Values shorter than three bytes return false; any extra bytes are ignored.
		if (data.length >= 3)
		{
			// Unsigned reads keep each field from 0 to 255; for example a byte of 0xFF gives 255
			// rather than -1.
			VolumeRange range = new VolumeRange(
					ByteUtils.readUnsignedByteAt(data, 0),
					ByteUtils.readUnsignedByteAt(data, 1),
					ByteUtils.readUnsignedByteAt(data, 2)
			);
			if (device.getDeviceState().setVolumeRange(range))
			{
				if (device.isActive())
				{
					device.notifyStatus(DapDevice.StatusType.VOLUME_RANGE);
				}
			}
			res = true;
		}
		return res;
	}

	VolumeRangeHandler(DapDevice d)
	{
		super(d);
	}
}
