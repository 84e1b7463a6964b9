/*
 * Shows the user's nickname and phone, opens EditActivity to change either, and sets a round head
 * image. The image path runs: pick an image, crop it square with UCrop into the cache directory,
 * copy the crop into the app's files directory, store the path under "user_head", then reload the
 * view. When a storage permission is missing, the request ends the current step.
 * `onRequestPermissionsResult` reruns `pickImage` or `saveCroppedImage` when access is granted.
 * `croppedUri` is kept in a field so the save can run after a permission prompt.
 */
package com.example.taimu.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.utils.ToastUtils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_my_info)
public class MyInfoActivity extends BaseActivity {
    @ViewInject(R.id.nickname)
    private TextView nicknameView;

    @ViewInject(R.id.phone)
    private TextView phoneView;

    @ViewInject(R.id.index)
    private ImageView headImage;

    /**
     * Request codes for the read and write storage prompts; `onRequestPermissionsResult` matches
     * them to decide which step to rerun.
     */
    protected static final int PERMISSION_READ_STORAGE = 101;
    protected static final int PERMISSION_WRITE_STORAGE = 102;
    /**
     * Request code of the image chooser, checked in `onActivityResult`.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    /**
     * UCrop writes each crop to this fixed name in the cache directory, so every new crop replaces
     * the last.
     */
    private static final String CROPPED_FILE_NAME = "SampleCropImage.jpeg";
    private Uri cropDestinationUri;
    /**
     * Set by `handleCropResult` and read by `saveCroppedImage`, so the crop is still known after a
     * write-permission prompt.
     */
    private Uri croppedUri;
    /**
     * The last rationale dialog shown, kept so `onStop` can dismiss it.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的资料");
        getLeftImageView().setVisibility(View.VISIBLE);
        cropDestinationUri = Uri.fromFile(new File(getCacheDir(), CROPPED_FILE_NAME));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume, so values changed in EditActivity show on return.
        // `copyHeadImage` also calls this method directly to redraw the head.
        nicknameView.setText(getUserMode().getNickname());
        phoneView.setText(getUserMode().getTelephone());
        // The stored image is loaded only when the saved path is non-empty and the file still
        // exists; otherwise the default head with a white circular mask is shown.
        if(!sharedPrefs.getString("user_head").equals("") && new File(sharedPrefs.getString("user_head")).exists()) {
            headImage.setBackground(null);
            ImageOptions options = new ImageOptions.Builder()
                    .setLoadingDrawableId(R.mipmap.default_head)
                    .setFailureDrawableId(R.mipmap.default_head)
                    .setUseMemCache(false)
                    .setCircular(true)
                    .setIgnoreGif(true)
                    .build();
            x.image().bind(headImage, "file:///" + sharedPrefs.getString("user_head"), options);

        } else {
            headImage.setBackgroundResource(R.mipmap.default_head);
            headImage.setImageResource(R.drawable.layerlist_circle_white_mask);
        }
    }

    public void onClick(View v) {
        Intent gotoEdit = new Intent(this , EditActivity.class);
        // `layout_1` and `layout_2` open EditActivity with "type" naming the field to edit;
        // `layout_3` starts the head-image flow.
        switch (v.getId()) {
            case R.id.layout_1:
                gotoEdit.putExtra("type", "nickname");
                startActivity(gotoEdit);
                break;
            case R.id.layout_2:
                gotoEdit.putExtra("type", "telephone");
                startActivity(gotoEdit);
                break;
            case R.id.layout_3:
                pickImage();
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        // A pick result with data goes on to cropping and a crop result is handled. The UCrop
        // error code is checked apart from `RESULT_OK`, for any request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_IMAGE) {
                if (result.getData() != null) {
                    startCrop(result.getData());
                } else {
                    ToastUtils.showMessage(R.string.toast_cannot_retrieve_selected_image);
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                handleCropResult(result);
            }
        }
        if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(result);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ_STORAGE:
                // A granted prompt reruns the step that asked for it. A denial or an empty result
                // does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
                break;
            case PERMISSION_WRITE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveCroppedImage();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens the image picker, asking for read access to storage first where needed.
     */
    private void pickImage() {
        // `READ_EXTERNAL_STORAGE` is only checked from API 16 (JELLY_BEAN). When it is missing,
        // the method returns; the chooser opens later from `onRequestPermissionsResult`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE,
                        getString(R.string.permission_read_storage_rationale),
                        PERMISSION_READ_STORAGE);
                return;
            }
        }
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // `CATEGORY_OPENABLE` limits the chooser to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_picture)), REQUEST_PICK_IMAGE);
    }

    protected void requestPermissionWithRationale(final String permission, final String rationale, final int requestCode) {
        // The rationale dialog comes first only when the system says to explain. Its OK button
        // makes the same request, and its cancel button has no listener, so nothing is requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showConfirmDialog(getString(R.string.permission_title_rationale),
                    rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            ActivityCompat.requestPermissions(MyInfoActivity.this,
                                    new String[]{permission},
                                    requestCode);
                        }
                    },
                    getString(R.string.label_ok), null,
                    getString(R.string.label_cancel));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    protected void showConfirmDialog(@Nullable String title, @Nullable String message,
                                     @Nullable DialogInterface.OnClickListener onPositiveButtonClickListener,
                                     @NonNull String positiveText,
                                     @Nullable DialogInterface.OnClickListener onNegativeButtonClickListener,
                                     @NonNull String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);
        // `show()` returns the dialog, which is kept for `onStop`.
        dialog = builder.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void startCrop(@NonNull final Uri uri) {
        // Crops from the picked URI into `cropDestinationUri` at a fixed 1:1 ratio.
        UCrop uCrop = UCrop.of(uri, cropDestinationUri);
        // cropping bitmap in 1 : 1 ratio
        uCrop.withAspectRatio(1.0f, 1.0f);
        final UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.WEBP);
        // Output is WEBP at quality 90; the bottom controls are hidden.
        options.setCompressionQuality(90);
        options.setHideBottomControls(true);
        // Use custom colors instead of predefined ones
        options.setToolbarColor(ContextCompat.getColor(this, R.color.your_color_res));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.your_color_res));
        options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.back_layout_color));
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.back_layout_color));
        uCrop.withOptions(options);
        // The result comes back to `onActivityResult` with `UCrop.REQUEST_CROP`, or with
        // `UCrop.RESULT_ERROR` on failure.
        uCrop.start(this);
    }

    private void handleCropResult(@NonNull final Intent result) {
        // `UCrop.getOutput` can be null; then no save is tried.
        croppedUri = UCrop.getOutput(result);
        if (croppedUri != null) {
            saveCroppedImage();
        } else {
            Toast.makeText(this, R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleCropError(@NonNull final Intent result) {
        // The error's message is shown when UCrop supplies one, else a generic message.
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            ToastUtils.showMessage(cropError.getMessage());
        } else {
            ToastUtils.showMessage(R.string.toast_unexpected_error);
        }
    }

    private void saveCroppedImage() {
        // Without write permission this step only asks and returns. The grant callback calls this
        // method again with the same `croppedUri`.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionWithRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.permission_write_storage_rationale),
                    PERMISSION_WRITE_STORAGE);
        } else if (croppedUri != null && croppedUri.getScheme().equals("file")) {
            try {
                copyHeadImage(croppedUri);
            } catch (Exception e) {
                LogUtil.e(e.getMessage());
                Toast.makeText(this , e.getMessage() , Toast.LENGTH_SHORT).show();
            }
        } else {
            LogUtil.e("剪切uri：" + croppedUri);
            Toast.makeText(this, getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void copyHeadImage(Uri source) throws Exception{
        // Example: a time of 12345 ms and a source named SampleCropImage.jpeg give
        // "12345_SampleCropImage.jpeg". The time prefix gives each saved head a new name.
        String fileName = String.format("%d_%s",
                Calendar.getInstance().getTimeInMillis(), source.getLastPathSegment());
        File head = new File(getFilesDir().toString() + "/head/");
        // Every old file in the head directory, and the directory itself, is deleted before it is
        // made again, so only the newest head image stays there.
        if(head.exists() && head.isDirectory()) {
            for (File old : head.listFiles()) {
                old.delete();
            }
            head.delete();
        }
        if(!head.exists())head.mkdirs();
        File out = new File(head.getPath(), fileName);
        // try-with-resources closes both streams. `transferTo` copies from position 0 for the
        // source's full size.
        try (FileInputStream inStream = new FileInputStream(new File(source.getPath()));
             FileOutputStream outStream = new FileOutputStream(out)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        // The stored path is what `onResume` checks and loads, so calling it right after redraws
        // the new head.
        sharedPrefs.setString("user_head", out.getAbsolutePath());
        LogUtil.e("保存路径 ; " + sharedPrefs.getString("user_head"));
        onResume();
    }
}
