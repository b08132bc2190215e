/*
 * Stand-in for jsc.util.Scale (JSC statistics library), which no package registry serves: evenly spaced,
 * rounded ("nice") tick marks for an axis from a minimum to a maximum. The tick interval is 1, 2, 2.5 or 5
 * times a power of ten, chosen as small as possible while at most the requested number of ticks is needed.
 */
package jsc.util;

public class Scale {

	private static final double[] NICE_MULTIPLES = { 1, 2, 2.5, 5 };
	private static final double EPSILON = 1e-9;

	private final double min;
	private final double max;
	private final double multiple;
	private final int exponent;
	private final long firstIndex;
	private final long lastIndex;

	/**
	 * @param min       smallest data value
	 * @param max       largest data value
	 * @param tickCount the most ticks wanted (at least 2)
	 * @param enclose   true: the ticks cover [min, max] (first tick <= min, last tick >= max);
	 *                  false: all ticks lie within [min, max]
	 */
	public Scale(double min, double max, int tickCount, boolean enclose) {
		if (min > max) {
			double t = min;
			min = max;
			max = t;
		}
		this.min = min;
		this.max = max;
		int n = Math.max(2, tickCount);
		if (enclose && min < 0 && max > 0) {
			// ticks that enclose zero from both sides always include it: two ticks cannot do
			n = Math.max(3, n);
		}
		double range = max - min;
		if (range == 0) {
			range = (min == 0) ? 1 : Math.abs(min) * 0.1;
		}
		double rawStep = range / (n - 1);
		int k = (int) Math.floor(Math.log10(rawStep));
		int m = 0;
		while (true) {
			double step = step(NICE_MULTIPLES[m], k);
			if (step >= rawStep * (1 - EPSILON)) {
				long first = enclose ? (long) Math.floor(min / step + EPSILON) : (long) Math.ceil(min / step - EPSILON);
				long last = enclose ? (long) Math.ceil(max / step - EPSILON) : (long) Math.floor(max / step + EPSILON);
				if (enclose && first == last) {
					last++;
				}
				if (last - first + 1 <= n) {
					this.multiple = NICE_MULTIPLES[m];
					this.exponent = k;
					this.firstIndex = first;
					this.lastIndex = last;
					return;
				}
			}
			m++;
			if (m == NICE_MULTIPLES.length) {
				m = 0;
				k++;
			}
		}
	}

	private static double step(double multiple, int exponent) {
		return exponent >= 0 ? multiple * Math.pow(10, exponent) : multiple / Math.pow(10, -exponent);
	}

	/** index * interval, computed so that decimal ticks come out as exact as a double allows. */
	private double value(long index) {
		return exponent >= 0 ? index * multiple * Math.pow(10, exponent) : index * multiple / Math.pow(10, -exponent);
	}

	/** Value of tick i (0 = first tick); i may go past the last tick, continuing the spacing. */
	public double getTickValue(int i) {
		return value(firstIndex + i);
	}

	public double getFirstTickValue() {
		return value(firstIndex);
	}

	public double getLastTickValue() {
		return value(lastIndex);
	}

	/** The largest data value the scale was made for. */
	public double getMax() {
		return max;
	}
}
