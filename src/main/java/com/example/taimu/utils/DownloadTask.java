/*
 * Asks whether to update. On yes, xUtils downloads the package into the app's download folder
 * while a progress dialog shows the percentage, then the system installer opens on the saved file.
 * Declining opens MainActivity and closes the current activity instead.
 */
package com.example.taimu.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.example.taimu.activity.MainActivity;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

/**
 * 版本更新：询问是否更新，下载安装包后打开系统安装界面
 */
public class DownloadTask {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private Activity activity;
    private ProgressDialog progressDialog;

    public DownloadTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * 显示更新提示，确定后从 downloadUrl 下载安装包
     */
    public void showUpdateDialog(final String downloadUrl) {
        // Not cancelable, so the back key cannot close it and the user must pick one of the two
        // buttons.
        new AlertDialog.Builder(activity)
                .setTitle("版本更新")
                .setMessage("发现新版本，是否立即更新？")
                .setCancelable(false)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(downloadUrl);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 不更新: 与没有新版本时一样进入主页
                        activity.startActivity(new Intent(activity, MainActivity.class));
                        activity.finish();
                    }
                })
                .show();
    }

    private void download(String downloadUrl) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is not available; the cache
        // directory is used in that case.
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File apk = new File(dir, "update.apk");
        // Removes any file left from an earlier download so the new one is written from the start.
        if (apk.exists()) {
            apk.delete();
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestParams params = new RequestParams(downloadUrl);
        params.setSaveFilePath(apk.getAbsolutePath());
        // With a fixed name, no renaming and no resuming, each run downloads the whole file again
        // to update.apk.
        params.setAutoRename(false);
        params.setAutoResume(false);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // A total of 0 or less means the size is unknown, and the bar stays where it is;
                // 512 of 2048 bytes shows 25.
                if (total > 0) {
                    progressDialog.setMax(100);
                    // current * 100 is computed in long arithmetic before the division.
                    progressDialog.setProgress((int) (current * 100 / total));
                }
            }

            @Override
            public void onSuccess(File file) {
                install(file);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure only a toast appears, and the current activity stays open.
                LogUtil.e("下载失败 : " + ex, ex);
                ToastUtils.showMessage("下载失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Called after onSuccess or onError, so the progress dialog closes in both cases.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 打开系统安装界面
     */
    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), APK_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
