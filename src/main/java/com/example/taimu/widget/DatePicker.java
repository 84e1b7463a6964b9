/*
 * Lets the user pick a date on three WheelViews for year, month and day, with calendar holding the
 * chosen date. Each wheel listener writes the new index into calendar, tells the
 * OnDateChangeListener, and resets the day wheel's range to the month's length. After a year or
 * month change, the month and day wheels are moved to the calendar's values. Wheel indexes are
 * offsets: year is 1900 + index, month is index + 1, and day is index + 1. The setters only move
 * wheels, and onMeasure moves each wheel to the calendar's value on every measure pass.
 */
package com.example.taimu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.example.taimu.view.NumericWheelAdapter;
import com.example.taimu.view.OnWheelChangedListener;
import com.example.taimu.view.WheelView;

import java.util.Calendar;

public class DatePicker extends LinearLayout {
  /**
   * Starts at the current date and time; the getters read from it, and only the wheel listeners
   * write it.
   */
  private Calendar calendar = Calendar.getInstance();

  private WheelView yearWheel;
  private WheelView monthWheel;
  private WheelView dayWheel;
  private OnDateChangeListener changeListener;


  /**
   * The listener is told before the day range is rebuilt. The calendar keeps its month and day,
   * and being lenient it rolls an impossible date forward: 29 Feb 2024 moved to 2023 becomes 1 Mar
   * 2023, and the setMonth and setDay calls then put the wheels on March and 1.
   */
  private OnWheelChangedListener yearChangedListener = new OnWheelChangedListener() {
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
      calendar.set(Calendar.YEAR, newValue + 1900);

      if (changeListener != null) {
        changeListener.onDateChanged(getYear(), getMonth(), getDay(), getDayOfWeek());
      }
      dayWheel.setAdapter(new NumericWheelAdapter(1, calendar.getActualMaximum(Calendar.DATE), "%02d日"));
      setMonth(getMonth());
      setDay(getDay());
    }
  };

  private OnWheelChangedListener monthChangedListener = new OnWheelChangedListener() {
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
      // The wheel index is already the 0-based Calendar month (index 0 = January). A day past the
      // new month's end becomes its last day (31 Jan -> 29 Feb 2024), so the month stays as chosen.
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      // Day 1 is set first so that changing the month cannot roll into the following month when
      // the old day is too large, as with 31 Jan to Feb; the real day is set back afterwards.
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      calendar.set(Calendar.MONTH, newValue);
      calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DATE)));

      if (changeListener != null) {
        changeListener.onDateChanged(getYear(), getMonth(), getDay(), getDayOfWeek());
      }
      dayWheel.setAdapter(new NumericWheelAdapter(1, calendar.getActualMaximum(Calendar.DATE), "%02d日"));
      setMonth(getMonth());
      setDay(getDay());
    }
  };

  private OnWheelChangedListener dayChangedListener = new OnWheelChangedListener() {
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
      // Index 0 is the 1st. The month is unchanged here, so the rebuilt day adapter keeps the same
      // length.
      calendar.set(Calendar.DAY_OF_MONTH, newValue + 1);

      if (changeListener != null) {
        changeListener.onDateChanged(getYear(), getMonth(), getDay(), getDayOfWeek());
      }
      dayWheel.setAdapter(new NumericWheelAdapter(1, calendar.getActualMaximum(Calendar.DATE), "%02d日"));
    }
  };

  public DatePicker(Context context) {
    super(context);
    initWheels(context);
  }

  public DatePicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    initWheels(context);
  }

  private void initWheels(Context context) {
    yearWheel = new WheelView(context);
    // With DensityUtil.getScreenWidth() returning 1080, the year wheel is (1080 - 20) / 5 = 212 px
    // wide, and month uses 212 - 30 = 182.
    int otherWidth = (org.xutils.common.util.DensityUtil.getScreenWidth() - 20) / 5 - 30;

    LinearLayout.LayoutParams yearLayoutParams = new LinearLayout.LayoutParams(
        (org.xutils.common.util.DensityUtil.getScreenWidth() - 20) / 5,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    yearWheel.setLayoutParams(yearLayoutParams);
    // Years 1900 through 2100; setYear and the year listener convert with the 1900 offset, so
    // index 124 is 2024.
    yearWheel.setAdapter(new NumericWheelAdapter(1900, 2100, "%02d年"));
    yearWheel.setVisibleItems(5);
    yearWheel.setCyclic(false);
    yearWheel.addChangedListener(yearChangedListener);
    addView(yearWheel);

    monthWheel = new WheelView(context);
    LinearLayout.LayoutParams monthLayoutParams = new LinearLayout.LayoutParams(otherWidth,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    monthWheel.setLayoutParams(monthLayoutParams);
    monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d月"));
    monthWheel.setVisibleItems(5);
    monthWheel.setCyclic(false);
    monthWheel.addChangedListener(monthChangedListener);
    addView(monthWheel);

    dayWheel = new WheelView(context);
    LinearLayout.LayoutParams dayLayoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    dayWheel.setLayoutParams(dayLayoutParams);
    int maxDay = calendar.getActualMaximum(Calendar.DATE);
    // Starts at the current month's length; the year, month and day listeners keep it to the
    // chosen month's.
    dayWheel.setAdapter(new NumericWheelAdapter(1, maxDay, "%02d日"));
    dayWheel.setVisibleItems(5);
    dayWheel.setCyclic(false);
    dayWheel.addChangedListener(dayChangedListener);
    addView(dayWheel);
  }

  public void setOnChangeListener(OnDateChangeListener listener) {
    changeListener = listener;
  }

  /**
   * Only moves the wheel; the calendar is written in yearChangedListener, so getYear reflects the
   * change only after that listener runs.
   */
  public void setYear(int year) {
    yearWheel.setCurrentItem(year - 1900);
  }

  public int getYear() {
    return calendar.get(Calendar.YEAR);
  }

  /**
   * Takes a 1-based month, as getMonth returns it, so 3 for March moves the wheel to index 2.
   */
  public void setMonth(int month) {
    monthWheel.setCurrentItem(month - 1);
  }

  public int getMonth() {
    return calendar.get(Calendar.MONTH) + 1;
  }

  public void setDay(int day) {
    dayWheel.setCurrentItem(day - 1);
  }

  public int getDay() {
    return calendar.get(Calendar.DAY_OF_MONTH);
  }

  public int getDayOfWeek() {
    return calendar.get(Calendar.DAY_OF_WEEK);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Each measure pass puts the wheels back on the calendar's date, so they show the current date
    // until a wheel changes it.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    setYear(getYear());
    setMonth(getMonth());
    setDay(getDay());
  }

  public interface OnDateChangeListener {
    public void onDateChanged(int year, int monthOfYear, int dayOfMonth, int dayOfWeek);
  }

  /**
   * Gives a one-character label for a Calendar day-of-week constant, such as the value
   * getDayOfWeek returns; any other value gives null.
   */
  public static String toWeekdayName(int dayOfWeek) {
    String result = null;
    switch (dayOfWeek) {
      case Calendar.MONDAY:
        result = "一";
        break;
      case Calendar.TUESDAY:
        result = "二";
        break;
      case Calendar.WEDNESDAY:
        result = "三";
        break;
      case Calendar.THURSDAY:
        result = "四";
        break;
      case Calendar.FRIDAY:
        result = "五";
        break;
      case Calendar.SATURDAY:
        result = "六";
        break;
      case Calendar.SUNDAY:
        result = "日";
    }
    return result;
  }
}
