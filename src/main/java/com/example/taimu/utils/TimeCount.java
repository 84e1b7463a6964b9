/*
 * Counts down on a TextView. Each tick disables it and shows the whole seconds left, and onFinish
 * re-enables it with the finish text, which setFinishtext can change before the timer ends.
 */
package com.example.taimu.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 倒计时，计时期间禁用控件并显示剩余秒数
 */
public class TimeCount extends CountDownTimer {
    private TextView button;//控件
    private String finishtext = "获取验证码";//初始的文字

    public TimeCount(long millisInFuture, long countDownInterval, TextView button) {
        super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        this.button = button;
    }

    @Override
    public void onFinish() {
        if (button != null) {// 时间到了
            button.setText(finishtext);
            button.setEnabled(true);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {// 计时过程
        if (button != null) {// 控件可以为null
            button.setEnabled(false);// 防止重复点击
            // Integer division truncates, so 59500 ms left shows (59)秒.
            button.setText("(" + millisUntilFinished / 1000 + ")秒");
        }
    }

    public void setFinishtext(String finishtext) {
        this.finishtext = finishtext;
    }
}
