package com.vellatra.cbinfo.util;

/**
 * Linear transformation from one range to another.
 * The "from" range is the input range and "to" range is the output range.
 * forward() maps a value of the input range to the output range.
 * reverse() maps a value of the output range to the input range.
 * <br>
 *
 */
public class LinearTransformation
{
	// --------------------------------
	// Shared variables from constructor
	// --------------------------------
	protected double fStart, tStart;
	protected double scale;
	// --------------------------
	// Public methods
	// --------------------------

	/**
	 * @param fromStart input range, beginning of range
	 * @param fromEnd input range, end of range
	 * @param toStart output range, beginning of range
	 * @param toEnd output range, end of range
	 */
	public LinearTransformation(double fromStart, double fromEnd, double toStart, double toEnd)
	{
		fStart = fromStart;
		tStart = toStart;
		// Mapping 0..10 to 100..200 gives scale 10, forward(5) = 150 and reverse(150) = 5. An
		// empty input range divides by zero and gives an infinite or NaN scale, with no exception.
		scale = (toEnd - toStart) / (fromEnd - fromStart);
	}

	/**
	 * Map a value of the input range to the output range.
	 */
	public double forward(double p)
	{
		return ((p - fStart) * scale) + tStart;
	}

	/**
	 * Map a value of the output range to the input range.
	 */
	public double reverse(double p)
	{
		// An empty output range gives scale 0, so reverse returns infinite or NaN.
		return ((p - tStart) / scale) + fStart;
	}
}
