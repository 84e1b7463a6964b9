package com.example.taimu.view;

/**
 * Told each time the current item of a WheelView changes, by a drag, a fling, a tap or
 * setCurrentItem.
 */
public interface OnWheelChangedListener {
	/**
	 * oldValue and newValue are item indices of the wheel's adapter.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
