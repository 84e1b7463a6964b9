/*
 * Stand-in for the KProgressHUD library (com.kaopiz:kprogresshud, not served here): a plain
 * progress dialog (spinner, label, details label) with the members the app calls.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style {
        /**
         * Only the spin style is kept here, while KProgressHUD also offers determinate pie,
         * annular and bar styles that show a progress value.
         */
        SPIN_INDETERMINATE
    }

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView labelText;
    private final TextView detailsText;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#b0000000"));
        background.setCornerRadius(padding / 2f);
        container.setBackground(background);

        // A platform indeterminate ProgressBar is shown, where KProgressHUD draws its own rotating
        // spin image, whose speed setAnimationSpeed sets there.
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        container.addView(progressBar);

        labelText = new TextView(context);
        labelText.setTextColor(Color.WHITE);
        labelText.setVisibility(TextView.GONE);
        container.addView(labelText);

        detailsText = new TextView(context);
        detailsText.setTextColor(Color.WHITE);
        detailsText.setVisibility(TextView.GONE);
        container.addView(detailsText);

        dialog.setContentView(container);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new GradientDrawable());
            window.setGravity(Gravity.CENTER);
        }
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** The one style is the platform spinner. */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    public KProgressHUD setLabel(String label) {
        setText(labelText, label);
        return this;
    }

    /** The platform spinner runs at its own speed. */
    public KProgressHUD setAnimationSpeed(int speed) {
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(dimAmount);
        }
        return this;
    }

    public KProgressHUD setDetailsLabel(String detailsLabel) {
        setText(detailsText, detailsLabel);
        return this;
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? TextView.GONE : TextView.VISIBLE);
    }
}
