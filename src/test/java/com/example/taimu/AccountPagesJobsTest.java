/*
 * Drives the account-side screens through Robolectric against the local vehicle service and checks
 * what the app shows, sends and stores. The tests cover the info page with its head-image pick and
 * crop, nickname and phone edits, and settings switches that persist across a relaunch. They also
 * cover the Rebound spring panel and the car list page. Each test signs in through the base
 * class's login flow and then checks three places: the server's records, the app's saved
 * preferences, and the views on screen. The spring test edits a process-wide registry and removes
 * its entry afterwards so later tests see the registry unchanged.
 */
package com.example.taimu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.taimu.activity.CarListActivity;
import com.example.taimu.activity.EditActivity;
import com.example.taimu.activity.MainActivity;
import com.example.taimu.activity.MyInfoActivity;
import com.example.taimu.activity.SettingActivity;
import com.example.taimu.mode.UserMode;
import com.example.taimu.utils.SharePreferenceUtils;
import com.example.taimu.view.SlideSwitchView;
import com.example.taimu.view.ui.SpringConfiguratorView;
import com.facebook.rebound.OrigamiValueConverter;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringConfigRegistry;
import com.google.gson.Gson;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My info, edit, settings switches, spring panel, car list page. */
public class AccountPagesJobsTest extends JobTestBase {

    /** Signs in through LoginActivity as demo (nickname 小王, phone 13800000000). */
    private MainActivity logIn() throws Exception {
        // The user must exist on the service before LoginActivity posts the credentials, and the
        // nickname is set on the server record so the login reply carries it.
        service.addUser("demo", "123456", "13800000000");
        service.user("demo").nickname = "小王";
        return signIn("demo", "123456");
    }

    /**
     * Reads the JSON the app persisted under "user" and parses it with Gson, so the assertions
     * check what survives locally after an edit rather than only the server's copy.
     */
    private UserMode savedUser() {
        return new Gson().fromJson(new SharePreferenceUtils(app()).getString("user"), UserMode.class);
    }

    /**
     * Writes a blank square PNG of the given side; the size is what later tells the picked image
     * (40) from the cropped one (24).
     */
    private static File png(File file, int size) throws Exception {
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void myInfoFromTheMenuShowsUserAndKeepsCroppedHead() throws Exception {
        // Reaches the info page the way a user does, through the position page's left menu, which
        // also checks that menu entry's wiring.
        MyInfoActivity info = fromMenu(logIn(), R.id.myinfo, MyInfoActivity.class);
        assertEquals("我的资料", text(info, R.id.title));
        assertEquals("小王", text(info, R.id.nickname));
        assertEquals("13800000000", text(info, R.id.phone));

        // head: pick an image, crop it 1:1 in uCrop, keep the crop under files/head
        tap(info, R.id.layout_3);
        // The picker is a chooser wrapping a GET_CONTENT intent for images, so the test unwraps
        // EXTRA_INTENT to check the real request.
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Intent content = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        Uri picked = Uri.fromFile(png(new File(info.getCacheDir(), "picked.png"), 40));
        // Delivers the pick back with the original request code; the idle lets the app react by
        // starting uCrop.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // A non-null resolve means UCropActivity is declared in the manifest Robolectric loaded,
        // so the real app could start it.
        assertNotNull(app().getPackageManager().resolveActivity(crop.intent, 0));
        assertEquals(picked, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // The crop is fixed at 1:1 with JPEG-style compression quality 90; 0 is the fallback if an
        // extra is absent, which would fail these checks.
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        assertEquals(90, crop.intent.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 0));
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // UCropActivity never runs here, so the test writes its 24-pixel output itself at the path
        // the app asked for.
        File cropped = png(new File(output.getPath()), 24); // what UCropActivity writes
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        idle();

        // The head directory must hold exactly one file after one crop; listFiles gives null if
        // the directory was never created, which fails the test.
        File[] heads = new File(info.getFilesDir(), "head").listFiles();
        assertEquals(1, heads.length);
        // The stored head must be a byte-for-byte copy of the crop, and its absolute path is what
        // the app records under "user_head".
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), Files.readAllBytes(heads[0].toPath()));
        assertEquals(heads[0].getAbsolutePath(), info.sharedPrefs.getString("user_head"));
        final ImageView head = (ImageView) info.findViewById(R.id.index);
        // Polled because the image may be decoded off the main thread; a width of 24 proves the
        // cropped file is shown, not the 40-pixel pick.
        waitFor("the cropped head shown", () -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 24);
        assertEquals(null, head.getBackground());
    }

    @Test
    public void editSavesNicknameAndPhoneAfterTheCode() throws Exception {
        logIn();
        // Launched directly rather than from the menu; only the sign-in matters here.
        MyInfoActivity info = launch(MyInfoActivity.class);
        tap(info, R.id.layout_1);
        EditActivity nick = follow(info, EditActivity.class);
        assertEquals("nickname", nick.getIntent().getStringExtra("type"));
        assertEquals("修改昵称", text(nick, R.id.title));
        assertEquals("小王", text(nick, R.id.vale));
        // A single space is refused like an empty field, and the next check shows the refusal
        // happens before any edituser request is sent.
        type(nick, R.id.vale, " ");
        tap(nick, R.id.right_tv);
        waitForToast("请输入昵称");
        assertFalse(service.requests().contains("POST /api/edituser"));
        type(nick, R.id.vale, "老王");
        tap(nick, R.id.right_tv);
        waitForToast("修改成功");
        assertTrue(nick.isFinishing());
        assertEquals("老王", service.user("demo").nickname);
        assertEquals("老王", savedUser().getNickname());

        tap(info, R.id.layout_2);
        EditActivity phone = follow(info, EditActivity.class);
        assertEquals("telephone", phone.getIntent().getStringExtra("type"));
        assertEquals("修改手机号", text(phone, R.id.title));
        assertEquals("下一步", text(phone, R.id.right_tv));
        type(phone, R.id.vale, "13800000000");
        // The toast count is taken before the tap so the test can assert that sending the code
        // shows exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        tap(phone, R.id.button1);
        waitForToast("验证码已发送");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        String code = service.lastCode("13800000000");
        assertNotNull(code);
        // The send button stays disabled after a code is sent.
        assertFalse(phone.findViewById(R.id.button1).isEnabled());
        // Picks a code guaranteed to differ from the real one: "111111" if the real code is
        // "000000", otherwise "000000".
        type(phone, R.id.password, code.equals("000000") ? "111111" : "000000");
        tap(phone, R.id.right_tv);
        waitForToast("验证码错误");
        // A wrong code keeps the page on its first step, with the same right-hand label.
        assertEquals("下一步", text(phone, R.id.right_tv));
        type(phone, R.id.password, code);
        tap(phone, R.id.right_tv);
        // No toast is awaited here: a correct code switches the page to its second step within the
        // tap's idle, relabelling the button, hiding the code row and clearing the number field.
        assertEquals("完成", text(phone, R.id.right_tv));
        assertEquals(View.GONE, phone.findViewById(R.id.layout_code).getVisibility());
        assertEquals("", text(phone, R.id.vale));
        type(phone, R.id.vale, "13900000000");
        tap(phone, R.id.right_tv);
        waitForToast("修改成功");
        assertEquals("13900000000", service.user("demo").phone);
        // The new phone reaches both the server record and the locally saved user.
        assertEquals("13900000000", savedUser().getTelephone());
        assertTrue(phone.isFinishing());
    }

    @Test
    public void settingSwitchesAreKeptAfterReopen() throws Exception {
        logIn();
        SettingActivity setting = launch(SettingActivity.class);
        assertEquals("系统设置", text(setting, R.id.title));
        // Notification and vibration are tapped once each and sound twice; the asserts below show
        // sound ends closed, so two taps return it to where it started.
        tap(setting, R.id.tongzhi);
        tap(setting, R.id.zhendong);
        tap(setting, R.id.shengyin);
        tap(setting, R.id.shengyin);
        assertTrue(((SlideSwitchView) setting.findViewById(R.id.tongzhi)).isOpened());
        assertFalse(((SlideSwitchView) setting.findViewById(R.id.shengyin)).isOpened());
        // Finishing and relaunching proves the states come from storage, not from the first
        // instance's views.
        setting.finish();

        SettingActivity again = launch(SettingActivity.class);
        assertTrue(((SlideSwitchView) again.findViewById(R.id.tongzhi)).isOpened());
        assertTrue(((SlideSwitchView) again.findViewById(R.id.zhendong)).isOpened());
        assertFalse(((SlideSwitchView) again.findViewById(R.id.shengyin)).isOpened());
        SharePreferenceUtils prefs = new SharePreferenceUtils(app());
        // The switch states are read back through the app's own preference helper under the same
        // keys the ids use.
        assertTrue(prefs.getBoolean("tongzhi") && prefs.getBoolean("zhendong") && !prefs.getBoolean("shengyin"));
    }

    @Test
    public void springPanelListsRegistryConfigsAndEditsTheSelectedOne() throws Exception {
        // The registry is a process-wide singleton, so the added config is removed in the finally
        // block whatever the outcome.
        SpringConfigRegistry registry = SpringConfigRegistry.getInstance();
        // Origami tension 40 and friction 7, converted by Rebound into its own units.
        SpringConfig bounce = SpringConfig.fromOrigamiTensionAndFriction(40, 7);
        registry.addSpringConfig(bounce, "bounce");
        try {
            CarListActivity host = launch(CarListActivity.class);
            // The panel is built directly and attached to any running activity, here the car list,
            // so it has a window to lay out in.
            SpringConfiguratorView panel = new SpringConfiguratorView(host);
            host.addContentView(panel, new ViewGroup.LayoutParams(-1, -1));
            idle();
            Spinner spinner = find(panel, Spinner.class);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                names.add((String) spinner.getAdapter().getItem(i));
            }
            // The spinner holds one name per registered config, with "default config" last.
            assertEquals(registry.getAllSpringConfig().size(), names.size());
            assertTrue(names.contains("bounce"));
            assertEquals("default config", names.get(names.size() - 1));

            spinner.setSelection(names.indexOf("bounce"));
            idle();
            List<SeekBar> bars = findAll(panel, SeekBar.class);
            // The bars map tension and friction onto a common progress range: tension 40 shows as
            // 20000 (500 per unit) and friction 7 as 14000 (2000 per unit).
            assertEquals(20000, bars.get(0).getProgress());
            assertEquals(14000, bars.get(1).getProgress());
            // By the same scales, 50000 means tension 100 and 20000 means friction 10; the asserts
            // below show the selected config object itself is changed in place, in Rebound units.
            bars.get(0).setProgress(50000);
            bars.get(1).setProgress(20000);
            assertEquals(OrigamiValueConverter.tensionFromOrigamiValue(100), bounce.tension, 1e-9);
            assertEquals(OrigamiValueConverter.frictionFromOrigamiValue(10), bounce.friction, 1e-9);
            List<String> labels = new ArrayList<>();
            for (TextView label : findAll(panel, TextView.class)) {
                labels.add(label.getText().toString());
            }
            // The labels show the Origami values; the full label list is the failure message, to
            // show what was there instead.
            assertTrue(labels.toString(), labels.contains("T:100") && labels.contains("F:10"));
        } finally {
            registry.removeSpringConfig(bounce);
        }
    }

    @Test
    public void carListPageShows() {
        CarListActivity page = launch(CarListActivity.class);
        // The title is the first child of the layout the page set as its content view, so it is
        // reached by position since it has no id.
        ViewGroup content = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("选择车辆", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(page.findViewById(R.id.list) instanceof ListView);
    }
}
