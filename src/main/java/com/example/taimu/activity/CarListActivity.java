/*
 * Only shows the car list layout. It extends AppCompatActivity directly, so BaseActivity's header
 * and broadcast setup don't apply.
 */
package com.example.taimu.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.taimu.R;

public class CarListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_list);
    }
}
