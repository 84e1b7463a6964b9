/*
 * Lets the user pick an hour and minute on two WheelViews, with calendar holding the chosen time.
 * Each wheel listener writes its index straight into calendar, because the hour wheel runs 0..23
 * and the minute wheel 0..59 with index equal to value, and then tells the OnTimeChangeListener.
 * The setters only move wheels, and onMeasure puts both wheels back on the calendar's time on
 * every measure pass.
 */
package com.example.taimu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.example.taimu.view.NumericWheelAdapter;
import com.example.taimu.view.OnWheelChangedListener;
import com.example.taimu.view.WheelView;

import java.util.Calendar;

public class TimePicker extends LinearLayout {
  /**
   * Starts at the current time; getHourOfDay and getMinute read from it, and only the wheel
   * listeners write it.
   */
  private Calendar calendar = Calendar.getInstance();

  private WheelView hourWheel;
  private WheelView minuteWheel;
  private OnTimeChangeListener changeListener;

  private boolean initialized = true;

  private OnWheelChangedListener hourChangedListener = new OnWheelChangedListener() {
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
      // HOUR_OF_DAY is the 24-hour field, so index 15 stores hour 15; other calendar fields are
      // left unchanged.
      calendar.set(Calendar.HOUR_OF_DAY, newValue);

      if (changeListener != null) {
        changeListener.onTimeChanged(getHourOfDay(), getMinute());
      }
    }
  };

  private OnWheelChangedListener minuteChangedListener = new OnWheelChangedListener() {
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
      calendar.set(Calendar.MINUTE, newValue);

      if (changeListener != null) {
        changeListener.onTimeChanged(getHourOfDay(), getMinute());
      }
    }
  };

  public TimePicker(Context context) {
    super(context);
    initWheels(context);
  }

  public TimePicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    initWheels(context);
  }

  private void initWheels(Context context) {
    hourWheel = new WheelView(context);
    // With DensityUtil.getScreenWidth() returning 1080, both wheels are (1080 - 20) / 5 - 30 = 182 px wide.
    int otherWidth = (org.xutils.common.util.DensityUtil.getScreenWidth() - 20) / 5 - 30;

    LinearLayout.LayoutParams hourLayoutParams = new LinearLayout.LayoutParams(otherWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
    hourWheel.setLayoutParams(hourLayoutParams);
    hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d点"));
    hourWheel.setVisibleItems(5);
    hourWheel.setCyclic(false);
    hourWheel.addChangedListener(hourChangedListener);
    addView(hourWheel);

    minuteWheel = new WheelView(context);
    minuteWheel.setLayoutParams(new LinearLayout.LayoutParams(otherWidth,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d分"));
    minuteWheel.setVisibleItems(5);
    minuteWheel.setCyclic(false);
    minuteWheel.addChangedListener(minuteChangedListener);
    addView(minuteWheel);
  }

  public void setOnChangeListener(OnTimeChangeListener listener) {
    changeListener = listener;
  }

  /**
   * Takes 0..23 and moves the wheel directly, since index equals hour; the calendar follows
   * through hourChangedListener.
   */
  public void setHourOfDay(int hourOfDay) {
    hourWheel.setCurrentItem(hourOfDay);
  }

  public int getHourOfDay() {
    return calendar.get(Calendar.HOUR_OF_DAY);
  }

  public void setMinute(int minute) {
    minuteWheel.setCurrentItem(minute);
  }

  public int getMinute() {
    return calendar.get(Calendar.MINUTE);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Re-syncs the wheels to calendar on each measure, so they show the current time until a wheel
    // changes it.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    setHourOfDay(getHourOfDay());
    setMinute(getMinute());
  }

  public interface OnTimeChangeListener {
    public void onTimeChanged(int hourOfDay, int minute);
  }
}
