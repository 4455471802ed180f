/*
 * Keeps a fixed ring of float samples, where add overwrites the oldest slot and average divides by
 * the whole window, so unfilled slots count as zero until the window fills.
 */
package com.lorsavia.android.RainBirdCatalog.util;

public class MovingAverage {

	private int windowSize = 4;
	private int position = 0;
	private float samples[];
	
	public MovingAverage(int windowSize) {
		this.windowSize = windowSize;
		samples = new float[this.windowSize];
	}
	
	public float update(float p) {
		add(p);
		return average();
	}
	
	public void add(float p) {
		samples[position] = p;
		position++;
		if (position > (samples.length - 1)) {
			position = 0;
		}
	}
	
	public void clear() {
		position = 0;
		for (int i = 0; i < samples.length; i++) {
			samples[i] = 0;
		}
		
	}

	public void fill(float p) {
		position = 0;
		for (int i = 0; i < samples.length; i++) {
			samples[i] = p;
		}
		
	}

	public float average() {
		float result = 0;
		for (float f : samples) {
			result += f;
		}
		// With window 4 after adding only 8, the result is 8 / 4 = 2, not 8.
		return result / samples.length;
	}
	
	public int getWindowSize() {
		return windowSize;
	}
}
