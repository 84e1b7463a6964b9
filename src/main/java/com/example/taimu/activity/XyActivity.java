/*
 * Shows the static activity_xy layout under the title "用户协议" (user agreement).
 */
package com.example.taimu.activity;

import android.os.Bundle;

import com.example.taimu.R;

public class XyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xy);
        setTitle("用户协议");
    }
}
