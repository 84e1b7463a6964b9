/*
 * Stand-in for the lib_zxing library's camera scanner screen (com.uuzuche:lib_zxing, not served
 * here). There is no camera scan on this machine: the code comes from the launching intent's
 * "result_string" extra. It finishes at once with RESULT_OK and the extras the library returns:
 * "result_type" 1 (RESULT_SUCCESS) with "result_string", or "result_type" 2 (RESULT_FAILED) when
 * the intent carries no code.
 */
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    private static final String RESULT_TYPE = "result_type";
    private static final String RESULT_STRING = "result_string";
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAILED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = getIntent() == null ? null : getIntent().getStringExtra(RESULT_STRING);
        Bundle bundle = new Bundle();
        if (code != null) {
            bundle.putInt(RESULT_TYPE, RESULT_SUCCESS);
            bundle.putString(RESULT_STRING, code);
        } else {
            bundle.putInt(RESULT_TYPE, RESULT_FAILED);
            bundle.putString(RESULT_STRING, "");
        }
        Intent result = new Intent();
        result.putExtras(bundle);
        setResult(RESULT_OK, result);
        finish();
    }
}
