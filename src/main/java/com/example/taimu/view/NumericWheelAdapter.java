package com.example.taimu.view;

/**
 * Items of a WheelView: the numbers minValue..maxValue, each printed with format (for example
 * "%02d月" gives "03月").
 */
public class NumericWheelAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemsCount() {
		// For example, 1..12 gives 12 items. A maxValue of minValue - 1 gives 0, and a lower one
		// gives a negative count.
		return maxValue - minValue + 1;
	}

	/**
	 * Returns null for an index outside 0..getItemsCount() - 1.
	 */
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		// Without a format the bare number is printed, for example "7".
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
