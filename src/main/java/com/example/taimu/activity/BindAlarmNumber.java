/*
 * Collects an alarm phone number and returns it to the caller as the "phone" extra with RESULT_OK.
 */
package com.example.taimu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.example.taimu.R;
import com.example.taimu.utils.ToastUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.activity_bind_alarm_number)
public class BindAlarmNumber extends BaseActivity implements View.OnClickListener{
    @ViewInject(R.id.alert_number)
    private EditText alertNumberInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("绑定报警号码");
        getLeftImageView().setVisibility(View.VISIBLE);
        setRightText("完成", View.VISIBLE, this);
    }


    @Override
    public void onClick(View view) {
        // Trimmed first, so only spaces counts as empty. Empty input shows a toast and keeps the
        // screen open; there is no format check beyond that.
        String phone = alertNumberInput.getText().toString().trim();
        if (phone.length() != 0) {
            Intent intent = new Intent();
            intent.putExtra("phone", phone);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            ToastUtils.showMessage("电话号码不能为空！");
        }
    }

}
