/*
 * Shows a time or date-and-time picker dialog that starts from the text already in a TextView. On
 * confirm, it writes the chosen value back to that TextView in the same pattern. Each show method
 * parses the text, turns the wheel pickers to the parsed values, stacks them in a vertical layout
 * and passes that to show. show keeps the dialog so that dismiss can close it later.
 */
package com.example.taimu.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.taimu.widget.DatePicker;
import com.example.taimu.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 时间选择对话框：时间（HH:mm）或日期时间（yyyy-MM-dd HH:mm），确定后把结果写入传入的控件
 */
public class DateTimePickDialogUtil {

    private static final String TIME_FORMAT = "HH:mm";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private Activity activity;
    private String title;
    /**
     * Holds only the most recently shown dialog; showing another one replaces this reference.
     */
    private AlertDialog dialog;

    /**
     * @param activity 显示对话框的界面
     * @param title    对话框标题，如 "开始时间"
     */
    public DateTimePickDialogUtil(Activity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    /**
     * 显示时间选择框，初始值取自 inputText 的文字（HH:mm，无法解析时为当前时间）
     *
     * @return 已显示的对话框
     */
    public AlertDialog showTimePickDialog(final TextView inputText) {
        // Text in HH:mm parses to a time on 1 January 1970, but only the hour and minute are taken
        // from it.
        Calendar calendar = parse(inputText.getText().toString(), TIME_FORMAT);

        final TimePicker timePicker = new TimePicker(activity);
        setTime(timePicker, calendar);

        LinearLayout layout = createLayout();
        layout.addView(timePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        return show(layout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Starts from now and replaces only hour and minute; the HH:mm format drops the
                // date again, so hour 9 and minute 5 give "09:05".
                Calendar selected = Calendar.getInstance();
                selected.set(Calendar.HOUR_OF_DAY, timePicker.getHourOfDay());
                selected.set(Calendar.MINUTE, timePicker.getMinute());
                inputText.setText(new SimpleDateFormat(TIME_FORMAT).format(selected.getTime()));
            }
        });
    }

    /**
     * 显示日期时间选择框，初始值取自 inputText 的文字（yyyy-MM-dd HH:mm，无法解析时为当前时间）
     *
     * @return 已显示的对话框
     */
    public AlertDialog showDateTimePickDialog(final TextView inputText) {
        Calendar calendar = parse(inputText.getText().toString(), DATE_TIME_FORMAT);

        final DatePicker datePicker = new DatePicker(activity);
        setDate(datePicker, calendar);
        final TimePicker timePicker = new TimePicker(activity);
        setTime(timePicker, calendar);

        LinearLayout layout = createLayout();
        layout.addView(datePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(timePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        return show(layout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Calendar selected = Calendar.getInstance();
                // clear() resets every field first, so nothing from the current time, such as
                // seconds, carries into the result.
                selected.clear();
                // The picker counts months from 1 and Calendar counts them from 0, hence the minus
                // one: picker month 3 becomes Calendar month 2, which is March.
                selected.set(datePicker.getYear(), datePicker.getMonth() - 1, datePicker.getDay(),
                        timePicker.getHourOfDay(), timePicker.getMinute());
                inputText.setText(new SimpleDateFormat(DATE_TIME_FORMAT).format(selected.getTime()));
            }
        });
    }

    /**
     * 关闭正在显示的对话框
     */
    public void dismiss() {
        // Does nothing if no dialog has been shown yet or if it is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private LinearLayout createLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        return layout;
    }

    private AlertDialog show(LinearLayout layout, DialogInterface.OnClickListener onConfirm) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("确定", onConfirm)
                .setNegativeButton("取消", null)
                .show();
        return dialog;
    }

    private Calendar parse(String text, String pattern) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(pattern).parse(text));
        } catch (ParseException e) {
            // 无法解析时使用当前时间
            calendar = Calendar.getInstance();
        }
        return calendar;
    }

    /**
     * 滚轮的日历从当前时间开始，只有滚轮位置改变时才更新日历：每一项先拨到另一个值再拨到目标值，
     * 保证目标值一定写入日历。日先定到 1 号再选月份，避免切换月份时日期溢出到下个月（如 31 号切到 2 月）
     */
    private void setDate(DatePicker picker, Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Example: for a target year of 2000 the wheel goes to 2001 and then 2000; for any other
        // year it goes to 2000 and then the target, so the last call always moves the wheel.
        picker.setYear(year == 2000 ? 2001 : 2000);
        picker.setYear(year);
        // Example: from a wheel on the 31st to 15 February, the calls are day 2, day 1, month 1,
        // month 2, day 1, day 15, so the month changes while the day is 1.
        picker.setDay(2);
        picker.setDay(1);
        picker.setMonth(month == 1 ? 2 : 1);
        picker.setMonth(month);
        picker.setDay(day == 1 ? 2 : 1);
        picker.setDay(day);
    }

    /**
     * 同 setDate：先拨到另一个值再拨到目标值
     */
    private void setTime(TimePicker picker, Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // A target of 0:00 runs hour 1 then 0 and minute 1 then 0; any other hour or minute first
        // goes to 0.
        picker.setHourOfDay(hour == 0 ? 1 : 0);
        picker.setHourOfDay(hour);
        picker.setMinute(minute == 0 ? 1 : 0);
        picker.setMinute(minute);
    }
}
