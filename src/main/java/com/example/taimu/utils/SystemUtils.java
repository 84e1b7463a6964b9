/*
 * Static helpers for screens and input: status-bar tinting and padding through
 * SystemBarTintManager, a status-bar height lookup, regex and phone checks, a relative
 * display-time formatter, decimal rounding, a blank check, and wrapping coordinates as AMap
 * LatLng. The methods keep no shared state. initSystemBar and setLayoutPadding each build their
 * own tint manager from the activity.
 */
package com.example.taimu.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.amap.api.maps2d.model.LatLng;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.x;

/**
 * 读取和设备相关的数据
 */
public class SystemUtils {




    /**
     * 设置沉浸式状态栏并为状态栏着色
     *
     * @param activity 需要设置的界面
     * @param color    状态栏颜色
     */
    public static void initSystemBar(Activity activity, int color) {
        // Below KitKat the translucency step is skipped, but the tint manager is still created and
        // enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(activity, true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        // color is a resource id, as setStatusBarTintResource expects, not a color value.
        tintManager.setStatusBarTintResource(color);
    }

    /**
     * @param activity  需要设置的界面
     * @param paddingId 需要按状态栏留出padding的视图id，-1表示不设置
     */
    public static void setLayoutPadding(Activity activity, int paddingId) {
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        // -1 skips the padding. Any other id must be in the activity's layout, and that view's
        // existing left and right padding become 0.
        if (paddingId != -1) {
            SystemBarTintManager.SystemBarConfig config = tintManager
                    .getConfig();
            activity.findViewById(paddingId).setPadding(0,
                    config.getPixelInsetTop(true), 0, config.getPixelInsetBottom());
        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }


    /**
     * @return 状态栏的高度
     */
    public static int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimen by name. An id of 0 means it was not
        // found, so the height stays 0.
        int resourceId = x
                .app()
                .getResources()
                .getIdentifier("status_bar_height", "dimen",
                        "android");
        if (resourceId > 0) {
            result = x
                    .app()
                    .getResources().getDimensionPixelSize(
                            resourceId);
        }
        return result;
    }

    /**
     * 检测是否为正确的电话号码
     */
    public static boolean phoneNumber(String phoneNumber) {
        return PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber);
    }

    /**
     * 检测是否为正确的身份证号码
     */
    public static boolean idCardNumber(String idCardNumber) {
        // matches() must cover the whole input, so this accepts exactly 15 digits, or 17 digits
        // followed by a digit, X or x. A 16-digit input fails.
        return isCorrect("^\\d{15}|^\\d{17}([0-9]|X|x)$", idCardNumber);

    }


    /**
     * 检测输入的字符是否正确
     *
     * @param expression 表达式
     * @param input      输入字符
     */
    public static boolean isCorrect(String expression, String input) {
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }


    /**
     * @param date    时间
     * @param pattern 时间格式
     * @return 将时间格式化为手机那样的显示 例如 刚刚 5分钟前 今天 昨天
     */
    public static String formatDisplayTime(String date, String pattern) {
        String result = "";
        if (pattern == null || pattern.trim().equals("")) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        if (pattern != null && date != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                Date d1 = sdf.parse(date);
                Date nowDate = new Date();
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy");
                SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
                // Formatting now as a year or a day and parsing it back truncates it. yearDate
                // becomes midnight at the start of this year and today becomes midnight today,
                // both in the default time zone.
                Date yearDate = new Date(sdf2.parse(sdf2.format(nowDate))
                        .getTime());
                Date today = new Date(sdf3.parse(sdf3.format(nowDate)).getTime());
                Date yesterday = new Date(today.getTime() - 86400000);

                if (d1 != null) {

                    SimpleDateFormat currentSdf = new SimpleDateFormat("MM-dd");
                    // min is whole minutes elapsed. A date later than now makes it negative, so it
                    // also gives 刚刚.
                    long min = (nowDate.getTime() - d1.getTime()) / 60000;
                    // Branch order picks the label. With now at 10:30, a date of 09:00 today gives
                    // min 90, which is past 60 but under 1440 and after midnight, so it shows 今天
                    // 09:00. A date of 23:00 the day before lies between yesterday and today, so
                    // it shows 昨天 23:00. Any date from an earlier year shows as yyyy-MM-dd.
                    if (d1.before(yearDate)) {
                        result = new SimpleDateFormat("yyyy-MM-dd").format(d1);
                    } else if (min < 1)
                        result = "刚刚";
                    else if (min < 60)
                        result = ((int) Math.ceil(min)) + "分钟前";
                    else if (min < 24 * 60 && d1.after(today))
                        result = "今天 "
                                + new SimpleDateFormat("HH:mm").format(d1);
                    else if (d1.after(yesterday) && d1.before(today))
                        result = "昨天 "
                                + new SimpleDateFormat("HH:mm").format(d1);
                    else
                        result = currentSdf.format(d1);
                }
            } catch (Exception e) {
                // A parse failure is only logged, and the empty result is returned.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * @param content 输入的内容
     * @param scale   保留小数点后几位
     * @return 将字符转为保留指定小数位（四舍五入）的BigDecimal
     */
    public static BigDecimal formatBigDecimal(String content, int scale) {
        // Non-numeric text throws NumberFormatException. HALF_UP rounds ties away from zero, so
        // 2.345 at scale 2 gives 2.35.
        BigDecimal decimal = new BigDecimal(content);
        return decimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }


    /**
     * @param content 输入的内容
     * @return 判断字符是否为空 排除空格不起作用的情况
     */
    public static boolean isEmpty(String content) {
        if (content == null) {
            return true;
        } else {
            if (content.trim().length() == 0)
                return true;
            else
                return false;
        }
    }

    /**
     * @param latitude  纬度
     * @param longitude 经度
     * @return 将经纬度包装为高德的LatLng，不做坐标转换
     */
    public static LatLng GpsLatLngToAmapLatLng(double latitude, double longitude) {
        // No coordinate conversion happens; the values go into LatLng exactly as given.
        return new LatLng(latitude, longitude);

    }
}
