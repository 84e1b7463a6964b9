/*
 * Entry screen that either walks a first-time user through a guide or signs a returning user in.
 * The guide runs while the "frist" flag in the "CONFIG" store is false. It is a five-page
 * ViewPager with a row of index dots. Tapping the image on the last page, or overscrolling past
 * it, sets the flag and opens LoginActivity. On later launches, once all four permissions are
 * granted, the screen either opens LoginActivity after one second or auto-logs in by POSTing the
 * stored username and password. handledByPermissions stops the onResume that follows a permission
 * grant from starting the same navigation a second time.
 */
package com.example.taimu.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.EdgeEffect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.utils.DownloadTask;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.PermissionHelper;
import com.example.taimu.utils.SharePreferenceUtils;
import com.example.taimu.utils.ToastUtils;
import com.example.taimu.view.ui.DensityUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_start)
public class StartActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	@ViewInject(R.id.viewpager)
	private ViewPager viewPager;
	@ViewInject(R.id.index_layout)
	private LinearLayout indexLayout;

	/**
	 * Null until the guide is built, and used as the guard that makes initGuidePages run only
	 * once.
	 */
	private int[] guideImages;
	/**
	 * Read through reflection in initGuidePages. If reflection fails they stay null, and
	 * overscrolling never leaves the guide.
	 */
	private EdgeEffect leftEdge;
	private EdgeEffect rightEdge;

	private static final int REQUEST_PERMISSIONS = 12;
	private PermissionHelper permissionHelper;
	// 授权回调已去登录（或去登录页）时为 true，紧随其后的 onResume 不再重复
	private boolean handledByPermissions;
	/**
	 * checkPermissions must report all of these as granted before onResume goes on to navigate or
	 * log in.
	 */
	private static final String[] REQUIRED_PERMISSIONS = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * The "CONFIG" store holds "frist", "username", "password" and "uid".
	 */
	public SharePreferenceUtils prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, so the window is configured
		// ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		permissionHelper = new PermissionHelper(this);
		prefs = new SharePreferenceUtils(this, "CONFIG");

		// On a first run without permissions, onRequestPermissionsResult calls initGuidePages
		// again; the null guard turns that second call into a no-op.
		if (!prefs.getBoolean("frist")) {

			initGuidePages();
		}
	}

	/**
	 * Sets up the guide pages and their index dots on first launch.
	 */
	private void initGuidePages() {
		if (guideImages != null) {
			return;
		}

		guideImages = new int[]{R.mipmap.guide1, R.mipmap.guide2,
				R.mipmap.guide3, R.mipmap.guide4, R.mipmap.guide5};

		viewPager.setVisibility(View.VISIBLE);
		viewPager.setAdapter(new GuidePagerAdapter());
		viewPager.addOnPageChangeListener(this);

		// Adds one dot per guide image, all white, and then marks the first dot black to match
		// page 0.
		indexLayout.removeAllViews();
		for (int i = 0; i < guideImages.length; i++) {
			indexLayout.addView(createIndexDot());
		}

		((ImageView) indexLayout.getChildAt(0))
				.setImageResource(R.drawable.index_black);
		indexLayout.setVisibility(View.VISIBLE);

		try {
			// the pager's edge effects are read to detect overscroll past the last page
			Field ledge = viewPager.getClass().getDeclaredField("mLeftEdge");
			Field redge = viewPager.getClass().getDeclaredField("mRightEdge");

			// getDeclaredField throws NoSuchFieldException rather than returning null, so a
			// missing field ends in the catch block with both edges left null.
			if (ledge != null && redge != null) {
				ledge.setAccessible(true);
				redge.setAccessible(true);
				leftEdge = (EdgeEffect) ledge.get(viewPager);
				rightEdge = (EdgeEffect) redge.get(viewPager);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View createIndexDot() {
		ImageView imageView = new ImageView(this);
		// Each dot is 8 dp tall and as wide as its image.
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(8f,
				getResources())));
		imageView.setImageResource(R.drawable.index_white);
		return imageView;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Requesting permissions shows a dialog, and onResume runs again once it closes. The
		// result is handled in onRequestPermissionsResult.
		if (!permissionHelper.checkPermissions(REQUIRED_PERMISSIONS)) {
			permissionHelper.permissionsCheck(REQUEST_PERMISSIONS,
					REQUIRED_PERMISSIONS);
		} else if (prefs.getBoolean("frist") && !handledByPermissions) {
			// Auto-login here needs username, password and uid all non-empty. The permission
			// callback checks only username and password. For example, with a saved username and
			// password but uid "", this path opens the login page, while the grant path calls
			// login().
			if (prefs.getString("username").equals("") ||
					prefs.getString("password").equals("") ||
					prefs.getString("uid").equals("")) {
				// Waits 1000 ms before leaving for the login page.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						Intent intent = new Intent(StartActivity.this.getBaseContext(),
								LoginActivity.class);
						StartActivity.this.startActivity(intent);
						StartActivity.this.finish();
					}
				}, 1000);
			} else {
				login();
			}
		}
		// Reset on every resume, so only the single onResume right after a grant is skipped.
		handledByPermissions = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Acts only on its own request code and only when every result is granted. On denial
		// nothing happens here, and the next onResume asks again.
		if (requestCode == REQUEST_PERMISSIONS && permissionHelper.verifyPermissions(grantResults)) {
			if (prefs.getBoolean("frist")) {
				handledByPermissions = true;
				if (prefs.getString("username").equals("") ||
						prefs.getString("password").equals("")) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {

							Intent intent = new Intent(StartActivity.this.getBaseContext(),
									LoginActivity.class);
							StartActivity.this.startActivity(intent);
							StartActivity.this.finish();
						}
					}, 1000);
				} else {
					login();
				}

			} else {
				// Still a first run, so the guide is shown now that permissions are granted.
				initGuidePages();
			}
		}
	}

	/**
	 * POSTs a JSON body with the stored username and password, plus the app's versionName under
	 * "versioncode". Every outcome leaves this screen: MainActivity on success, an update dialog
	 * when the server sends a downloadUrl, and LoginActivity on a bad status, a parse failure or a
	 * network error.
	 */
	private void login() {

		String url = "https://api.service.example/user/mLogin";
		RequestParams request = new RequestParams(url);
		Map<String, String> params = new HashMap<String, String>();

		params.put("username", prefs.getString("username"));
		params.put("password", prefs.getString("password"));
		try {
			request.addParameter("versioncode", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package is not found, the request is still sent, just without the version
			// parameter.
			e.printStackTrace();
		}
		request.setBodyContent(new JSONObject(params).toString());

		x.http().post(request, new MyCallback() {
			@Override
			public void onSucces(String json) {
				LogUtil.e(json);
				try {
					LogUtil.e(json);
					JSONObject respose = new JSONObject(json);
					// status is compared as a string, so a numeric 200 in the JSON still matches
					// after getString. uid is stored as the decimal text of the int userid.
					if (respose.getString("status").equals("200")) {
						prefs.setString("uid", "" + respose.getJSONObject("data").getInt("userid"));

						// user and token go to a second store built from the context alone, not to
						// "CONFIG".
						sharedPrefs = new SharePreferenceUtils(StartActivity.this);
						sharedPrefs.setString("user", respose.getJSONObject("data").toString());
						sharedPrefs.setString("token", respose.getJSONObject("data").getString("token"));
						// When downloadUrl is present, only the update dialog is shown and
						// MainActivity is not started here.
						if (!respose.isNull("downloadUrl")) {
							new DownloadTask(StartActivity.this).showUpdateDialog(respose.getString("downloadUrl"));
						} else {
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									Intent intent = new Intent(StartActivity.this.getBaseContext(),
											MainActivity.class);
									StartActivity.this.startActivity(intent);
									StartActivity.this.finish();
								}
							}, 800);
						}
					} else {
						Intent intent = new Intent(StartActivity.this.getBaseContext(),
								LoginActivity.class);
						StartActivity.this.startActivity(intent);
						StartActivity.this.finish();
						// The server's msg is shown after the login page has been started.
						ToastUtils.showMessage(respose.getString("msg"));
					}
				} catch (JSONException e) {
					// Missing fields or malformed JSON end here and send the user back to the
					// login page.
					e.printStackTrace();
					LogUtil.e("转换错误 : " + e.getMessage());
					Intent intent = new Intent(StartActivity.this.getBaseContext(),
							LoginActivity.class);
					StartActivity.this.startActivity(intent);
					StartActivity.this.finish();
					ToastUtils.showMessage("登录失败");
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// A network failure leads to the same login page and toast as a parse error.
				super.onError(ex, isOnCallback);
				LogUtil.e(ex.getLocalizedMessage());
				LogUtil.e("登录错误 : " + ex.getMessage());
				Intent intent = new Intent(StartActivity.this.getBaseContext(),
						LoginActivity.class);
				StartActivity.this.startActivity(intent);
				StartActivity.this.finish();
				ToastUtils.showMessage("登录失败");
			}
		});
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int index) {

		// Resets every dot to white, then marks the selected page black, so exactly one dot is
		// dark.
		for (int i = 0; i < indexLayout.getChildCount(); i++) {
			((ImageView) indexLayout.getChildAt(i))
					.setImageResource(R.drawable.index_white);
		}

		((ImageView) indexLayout.getChildAt(index))
				.setImageResource(R.drawable.index_black);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

		// Runs on every scroll-state change. An unfinished right edge effect means the user pulled
		// past the last page, which ends the guide and sets "frist" so later launches skip it.
		if (rightEdge != null && !rightEdge.isFinished()) {
			Intent intent = new Intent(StartActivity.this.getBaseContext(),
					LoginActivity.class);
			StartActivity.this.startActivity(intent);
			prefs.setBoolean("frist", true);
			StartActivity.this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Disabling the view keeps a second tap from starting LoginActivity twice.
		v.setEnabled(false);

		Intent i = new Intent(getBaseContext(), LoginActivity.class);
		startActivity(i);
		prefs.setBoolean("frist", true);
		StartActivity.this.finish();
	}

	class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Reads guideImages, which is filled before this adapter is attached in
			// initGuidePages.
			return guideImages.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((View) obj);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(getBaseContext()).inflate(
					R.layout.index_layout, container, false);
			container.addView(view);

			assert (view != null);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			imageView.setImageResource(guideImages[position]);

			// Only the last guide page's image is clickable; it routes to onClick to leave the
			// guide.
			if (position == guideImages.length - 1) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setOnClickListener(StartActivity.this);

			} else {
				imageView.setOnClickListener(null);
			}

			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the inflated view itself, so an identity check is enough.
			return view == obj;
		}
	}
}
