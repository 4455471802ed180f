package com.lorsavia.webreader.util;

/**
 * Static helpers only; no instances.
 */
public class Percent {

	private Percent() {
	}
	
	/**
	 * Apply percent to another number.
	 * @param p    Percent (number from 0 to 100).
	 * @param v    Value to apply percent.
	 * @param applyToValue Whether to apply percent to value (true), or to return percent value itself (false).
	 * @return    The percentage of value rounded to int, or percent rounded to int.
	 *  When 'p' is 90, 'v' is 2.3, and 'applyToValue' is set to true, answer will be 2.
	 *  When 'p' is 90, 'v' is 2.3, and 'applyToValue' is set to false, answer will be 90.
	 */
	public static int applyPercent(float p, float v, boolean applyToValue) {
		// Float arithmetic followed by Math.round, so halves round up: p 50 and v 3 give 1.5,
		// returned as 2.
		return (applyToValue) ? (Math.round( (p * v) / 100 )) : (Math.round(p));
	}
	
	/**
	 * Apply percent to int and return value.
	 * @param p    Percent (number from 0 to 100).
	 * @param v    Value to apply percent.
	 * @return    The percentage of value rounded to int.
	 *  When 'p' is 90, and 'v' is 5, answer will be 5.
     *  When 'p' is 80, and 'v' is 11, answer will be 9.
	 */
	public static int roundedPercent(float p, int v) {
		// v is widened to float before multiplying, so very large values lose precision.
		return Math.round( (p * v) / 100 );
	}
	
	/**
	 * Apply percent to another number.
	 * @param p    Percent (number from 0 to 100).
	 * @param v    Value to apply percent.
	 * @return    The percentage of value, not rounded.
     *  When 'p' is 90, and 'v' is 5, answer will be 4.5.
     *  When 'p' is 80, and 'v' is 11, answer will be 8.8.
	 */
	public static float percentOf(float p, float v) {
		return (p * v) / 100;
	}
	
}
