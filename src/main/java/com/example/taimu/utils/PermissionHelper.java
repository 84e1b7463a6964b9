/*
 * Checks and requests Android runtime permissions for one activity. permissionsCheck asks only for
 * permissions not yet granted, and verifyPermissions reads the grant results the activity receives
 * back.
 */
package com.example.taimu.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限的检查和申请
 */
public class PermissionHelper {

    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * 所有权限都已授予时返回 true
     */
    public boolean checkPermissions(String[] permissions) {
        // An empty array gives true; the loop stops at the first permission that is not granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 申请还没有授予的权限，结果回到 activity 的 onRequestPermissionsResult(requestCode, ...)
     */
    public void permissionsCheck(int requestCode, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When all permissions are already granted, no request is made and
        // onRequestPermissionsResult is never called, so the caller cannot wait on that callback.
        if (missing.size() > 0) {
            // Example: if camera is granted and location is missing, only location is requested.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        }
    }

    /**
     * 申请结果全部为授予时返回 true，结果为空（申请被取消）时返回 false
     */
    public boolean verifyPermissions(int[] grantResults) {
        if (grantResults == null || grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
