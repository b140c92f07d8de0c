/*
 * Collects frame durations in milliseconds and turns them into frame-rate figures. Callers set a
 * start time, pass each frame's duration to setValue, and then set an end time. Setting the end
 * time computes the stored rates that the getters return.
 */
package com.telverel.util;

public class Benchmark
{

	int avg = 0;
	long max = 0;
	long min = 0;
	 long startTime = 0;
	 long endTime = 0;
	long total = 0;
	int num_Frame = 0;

	long lastDuration = 0;
	 float lastMinFPS = 0;
	 float lastMaxFPS = 0;
	 float lastAvgFPS = 0;

	/**
	 * This leaves the start and end times and the last computed rates as they were.
	 */
	public void setInit()
	{
		avg = 0;
		max = 0;
		min = 0;
		total = 0;
		num_Frame = 0;
	}

	public void setStartTime(long time)
	{
		startTime = time;
	}

	public void setEndTime(long time)
	{

		endTime = time;

		lastDuration = endTime - startTime;

		// The slowest frame gives the lowest rate: a max of 50 ms gives 1 / 0.05 = 20 fps. A max
		// of zero (no samples) yields 0 rather than dividing by zero.
		lastMinFPS = max == 0 ? 0 : 1.0f / (max / 1000.0f);
		lastMaxFPS = min == 0 ? 0 : 1.0f / (min / 1000.0f);
		// This is frames per second over the whole span: 30 frames in 1500 ms gives 30 / 1500 *
		// 1000 = 20.
		lastAvgFPS = lastDuration == 0 ? 0 : ((float) num_Frame / (float) lastDuration) * 1000.0f;

	}

	public void setValue(long val)
	{
		// Zero means unset here, so the first sample becomes both min and max.
		if (min == 0)
		{
			min = val;
		}
		else
		{
			if (min > val)
			{
				min = val;
			}
		}

		if (max == 0)
		{
			max = val;
		}
		else
		{
			if (max < val)
			{
				max = val;
			}
		}

		total += val;
		num_Frame += 1;

	}

	public float getAvg()
	{
		return lastAvgFPS;
	}

	public float getMax()
	{
		return lastMaxFPS;
	}

	public float getMin()
	{
		return lastMinFPS;
	}

	public long getDuration()
	{
		return lastDuration;
	}
}
