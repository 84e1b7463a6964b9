/*
 * Shows the user's own position and live vehicle markers on an AMap 2D map, under a collapsible
 * header with vehicle counts, a mail badge and a sliding side menu. refreshRunnable polls the
 * server index and unread count. refreshIndexData reschedules the next poll after 5 s on success
 * and after 10 s on error, so polling lasts only while requests keep completing. Location fixes
 * from AMapLocationClient arrive in onLocationChanged, which stores lastLocation and forwards each
 * fix to the listener the map handed over in activate. The index response updates gpsMarkers
 * through updateGpsMarkers, fits the camera once (boundsFitted) and follows selectedMarker.
 * toggleHeader runs three 500 ms animators in step for header offset, padding and alpha, and
 * applyHeaderOffset shrinks the logo toward the menu icon as the header collapses.
 */
package com.example.taimu.frame;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.example.slidingmenulibrary.SlidingMenu;
import com.example.taimu.R;
import com.example.taimu.activity.AboutUsActivity;
import com.example.taimu.activity.MainActivity;
import com.example.taimu.activity.MessageActivity;
import com.example.taimu.activity.MyInfoActivity;
import com.example.taimu.activity.SettingActivity;
import com.example.taimu.mode.IndexMode;
import com.example.taimu.mode.UserMode;
import com.example.taimu.utils.MoverUtils;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.NetworkUtil;
import com.example.taimu.utils.SystemUtils;
import com.example.taimu.utils.ToastUtils;
import com.example.taimu.utils.TrajectoryUtils;
import com.google.gson.Gson;
import com.jauker.widget.BadgeView;
import org.xutils.common.util.LogUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Fields marked ViewInject are filled by xUtils view injection from this layout, not by
 * findViewById.
 */
@ContentView(R.layout.position_fragment)
public class PosttionFragment extends BaseFragment implements View.OnClickListener, AMapLocationListener, AMap.OnInfoWindowClickListener, AMap.OnMarkerClickListener, LocationSource {
    @ViewInject(R.id.left_iv)
    private ImageView leftImageView;
    @ViewInject(R.id.right_iv)
    private ImageView rightImageView;
    @ViewInject(R.id.home_title)
    private TextView titleView;
    @ViewInject(R.id.location)
    private ImageButton locationButton;
    @ViewInject(R.id.map)
    private MapView mapView;
    @ViewInject(R.id.bd_car_number)
    private TextView bdCarNumberView;
    @ViewInject(R.id.sf_car_number)
    private TextView sfCarNumberView;
    @ViewInject(R.id.sx_car_number)
    private TextView sxCarNumberView;
    @ViewInject(R.id.header_linear)
    private View headerLinear;
    @ViewInject(R.id.header_username)
    private TextView headerUsername;
    @ViewInject(R.id.my_head)
    private View myHead;
    @ViewInject(R.id.header)
    private View headerView;
    /**
     * Lowest translationY the header may reach, negative. For example, a 200 px header with a 56
     * px action bar gives -144, so a strip as tall as the action bar stays on screen.
     */
    private int minHeaderTranslation;
    @ViewInject(R.id.header_frame)
    private View headerFrame;
    /**
     * Zero means not resolved yet; getActionBarHeight fills it on first use.
     */
    private int cachedActionBarHeight;
    @ViewInject(R.id.header_logo)
    private ImageView headerLogo;
    /**
     * Reused on every animation frame by transformView, so no RectF is allocated per frame.
     */
    private RectF sourceRect = new RectF();
    private RectF targetRect = new RectF();
    private TypedValue typedValue = new TypedValue();
    private AMapLocationClient locationClient;
    /**
     * Becomes true once the camera has been fitted to all vehicles plus the user, or once a
     * vehicle is selected; later refreshes then leave the camera alone.
     */
    private boolean boundsFitted;
    /**
     * Set by activate and cleared by deactivate; fixes reach the map's location dot only while it
     * is non-null.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;
    /**
     * Last fix with error code 0; the location button and the first bounds fit read it.
     */
    private AMapLocation lastLocation;
    private AMap aMap;
    private BadgeView badgeView;
    private SlidingMenu slidingMenu;
    /**
     * One marker per vehicle. Each marker's object is its GPSEntity, which updateGpsMarkers
     * matches by serial on every refresh.
     */
    private ArrayList<Marker> gpsMarkers = new ArrayList<>();
    /**
     * Main-thread handler for polling and the delayed header collapse. onDestroy nulls it, and the
     * request callbacks test for null to stop rescheduling.
     */
    private Handler handler = new Handler();
    /**
     * One polling tick. When offline it only shows a toast and schedules nothing, so polling stays
     * stopped until onNetworkChanged or onHiddenChanged posts it again.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!NetworkUtil.isConnectingToInternet(getActivity())) {
                ToastUtils.showMessage("无网络连接");
            } else {
                refreshIndexData();
                refreshUnreadCount();
            }
        }
    };
    /**
     * Vehicle the user tapped, drawn with red icons and re-centred on each refresh; null when
     * nothing is selected.
     */
    private Marker selectedMarker;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The progress indicator stays up until the first index response, success or error, calls
        // dismissProgress.
        showProgress();
        handler.post(refreshRunnable);
        startLocating();
        minHeaderTranslation = -getResources().getDimensionPixelSize(R.dimen.header_height) + getActionBarHeight();
        // Must run before getMap, and passes savedInstanceState so the map can restore its own
        // state.
        mapView.onCreate(savedInstanceState);
        // initMap runs only when no map is held yet.
        if (aMap == null) {
            aMap = mapView.getMap();
            initMap();
        }
        showBackButton = false;
        initViews(view);
        // The DeleteCar broadcast is handled in onBroadcastReceived.
        registerActions(new String[]{"com.example.taimu.DeleteCar"});
        refreshHeadImage();
    }

    /**
     * Builds the client only once, as continuous high-accuracy location with address lookup. Every
     * call then starts location, so it also restarts a client that was stopped.
     */
    private void startLocating() {
        if (locationClient == null) {
            //初始化定位
            locationClient = new AMapLocationClient(getActivity().getApplicationContext());
            //初始化定位参数
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            locationClient.setLocationListener(this);
            //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            if (mLocationOption.isOnceLocationLatest()) {
                mLocationOption.setOnceLocationLatest(true);
            }
            // Milliseconds between fixes in continuous mode.
            mLocationOption.setInterval(2000);
            //设置返回地址信息
            mLocationOption.setNeedAddress(true);
            //持续定位
            mLocationOption.setOnceLocation(false);
            //设置强制刷新WIFI
            mLocationOption.setWifiActiveScan(true);
            //不允许模拟位置
            mLocationOption.setMockEnable(false);
            mLocationOption.setKillProcess(true);
            //给定位客户端对象设置定位参数
            locationClient.setLocationOption(mLocationOption);
        }
        //启动定位
        locationClient.startLocation();

    }

    /**
     * Otto event with the connectivity intent. On reconnect it restarts polling and location; on
     * disconnect it cancels the pending poll and stops location.
     */
    @Subscribe
    public void onNetworkChanged(Intent networkInfo) {
        if (NetworkUtil.isConnectingToInternet(getActivity())) {
            handler.post(refreshRunnable);
            if (locationClient != null) {
                locationClient.startLocation();
            }
        } else {
            ToastUtils.showMessage("网络断开，请检查网络！");
            handler.removeCallbacks(refreshRunnable);
            if (locationClient != null) {
                locationClient.stopLocation();
            }
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);
        // An immediate index fetch lets updateGpsMarkers drop the deleted vehicle's marker without
        // waiting for the next poll.
        if (intent.getAction().equals("com.example.taimu.DeleteCar")) {
            LogUtil.e("删除更新");
            refreshIndexData(); //更新地图标记
        }

    }

    private void initViews(View view) {
        initSlidingMenu();
        leftImageView.setVisibility(View.VISIBLE);
        leftImageView.setOnClickListener(this);
        leftImageView.setImageResource(R.mipmap.ic_menu_white_36dp);
        rightImageView.setVisibility(View.VISIBLE);
        rightImageView.setOnClickListener(this);
        rightImageView.setImageResource(R.mipmap.ic_mail_outline_white_36dp);
        locationButton.setOnClickListener(this);
        // Starts at 1 until refreshUnreadCount sets the real count; setHideOnNull hides the badge
        // when the count becomes zero.
        badgeView = new BadgeView(getActivity());
        badgeView.setTargetView(rightImageView);
        badgeView.setBadgeCount(1);
        badgeView.setBadgeMargin(5);
        badgeView.setHideOnNull(true);
        myHead.setOnClickListener(this);
        headerLogo.setOnClickListener(this);
        view.findViewById(R.id.bdcl).setOnClickListener(this);
        view.findViewById(R.id.sfcl).setOnClickListener(this);
        view.findViewById(R.id.sxcl).setOnClickListener(this);
        // Collapses the header after 4 s if it is still fully expanded (translationY 0). Hiding
        // the fragment cancels this through removeCallbacksAndMessages.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (headerView.getTranslationY() == 0.0) {
                    toggleHeader();
                }
            }
        }, 4000);
        // 30 dp is the same top padding that toggleHeader restores when expanding.
        headerFrame.setPadding(0, DensityUtil.dip2px(30), 0, 0);//手动设置初始位置
        // The title is invisible while the header is expanded; the alpha animator brings it in
        // when collapsing.
        titleView.setAlpha(0);
        // Gson returns null for an empty stored string, so the nickname is set only when a user
        // was saved.
        UserMode user = new Gson().fromJson(prefs.getString("user"), UserMode.class);
        if (user != null) {
            headerUsername.setText(user.getNickname());
        }
    }


    private void initMap() {
        // Both the stroke and the fill are transparent, so only the custom icon marks the user's
        // position, with no accuracy circle.
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.phone));// 设置小蓝点的图标
        myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);// 设置圆形的填充颜色
        myLocationStyle.strokeWidth(0f);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(10));
        aMap.setMyLocationStyle(myLocationStyle);//设置定位蓝点的Style
        // Registering this as the location source makes the map call activate and deactivate.
        aMap.setLocationSource(this);//设置定位源
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Any touch on the map collapses an expanded header.
                if (headerView.getTranslationY() == 0.0) {
                    toggleHeader();
                }
            }
        });
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        aMap.getUiSettings().setCompassEnabled(true);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        // Turning on the location layer is what triggers activate on the registered source.
        aMap.setMyLocationEnabled(true);// 显示定位层并可触发定位
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
    }

    /**
     * 初始化侧滑菜单
     */
    private void initSlidingMenu() {
        slidingMenu = new SlidingMenu(getActivity());
        slidingMenu.setMode(0); // 设置菜单模式
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width); // 设置阴影图片的宽度
        slidingMenu.setShadowDrawable(null); // 设置阴影图片
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset); // 设置滑动菜单视图的偏移
        slidingMenu.setFadeDegree(0.35f); // 设置淡入淡出的比例
        // 设置触摸屏幕的模式
        slidingMenu.setTouchModeAbove(2);
        slidingMenu.setBehindScrollScale(0.0f);
        slidingMenu.attachToActivity(getActivity(), 1);
        slidingMenu.setMenu(R.layout.layout_menu);
        // Menu entries are routed into onClick together with the fragment's own views.
        slidingMenu.findViewById(R.id.myinfo).setOnClickListener(this);
        slidingMenu.findViewById(R.id.setting).setOnClickListener(this);
        slidingMenu.findViewById(R.id.abouus).setOnClickListener(this);
    }


    /**
     * 保存定位源的回调
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // Only after this call are fixes forwarded to the map in onLocationChanged.
        locationChangedListener = onLocationChangedListener;
    }

    /**
     * 停止并销毁定位
     */
    @Override
    public void deactivate() {
        // Destroys the client and nulls it, so the next onHiddenChanged(false) builds a new one
        // through startLocating.
        locationChangedListener = null;
        if (locationClient != null) {
            LogUtil.e("销毁定位");
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * Mirrors the fragment lifecycle into the MapView. The cast requires a MainActivity host.
     * Location restarts only when not hidden, because a hidden tab fragment still gets onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        myHead.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        titleView.setText(((MainActivity) getActivity()).getUserMode().getNickname());
        if (locationClient != null && !isHidden()) {
            locationClient.startLocation();
        }
        refreshHeadImage();
    }

    /**
     * Shown: refresh the avatar, then either build a new client or restart the existing one. Only
     * the existing-client branch schedules polling after 5 s. Hidden: remove every pending
     * runnable on handler (polling and header collapse) and stop location.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshHeadImage();
            if (locationClient == null) {
                startLocating();
            } else {
                locationClient.startLocation();
                handler.postDelayed(refreshRunnable, 5000);
            }
        } else {
            handler.removeCallbacksAndMessages(null);
            if (locationClient != null) {
                locationClient.stopLocation();
            }
        }
    }

    /**
     * Uses the stored avatar path only when that file exists. The memory cache is off so a new
     * photo written to the same path is reloaded. Otherwise it shows the default image under a
     * circular mask layer.
     */
    private void refreshHeadImage() {
        if (!prefs.getString("user_head").equals("") && new File(prefs.getString("user_head")).exists()) {
            headerLogo.setBackgroundDrawable(null);//移除拍照的imageview的背景
            ImageOptions imageOptions = new ImageOptions.Builder().setLoadingDrawableId(R.mipmap.default_head).setFailureDrawableId(R.mipmap.default_head).setUseMemCache(false).setCircular(true).setIgnoreGif(true).build();
            x.image().bind(headerLogo, "file:///" + prefs.getString("user_head"), imageOptions);
        } else {
            headerLogo.setBackgroundResource(R.mipmap.default_head);
            headerLogo.setImageResource(R.drawable.layerlist_circle_mask);
        }
    }


    /**
     * Stops location fixes while the fragment is not in the foreground; onResume restarts them.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if (locationClient != null) {
            locationClient.stopLocation();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Nulling handler is what the refreshIndexData callbacks check, so a response that arrives
     * after destruction schedules nothing.
     */
    @Override
    public void onDestroy() {
        LogUtil.e("onDestroy");
        super.onDestroy();
        aMap.setLocationSource(null);//清除定位资源
        mapView.onDestroy();
        handler.removeCallbacksAndMessages(null);
        moveHandler.removeCallbacksAndMessages(null);
        moveHandler = null;
        handler = null;
        refreshRunnable = null;
    }

    /**
     * Builds a back-and-forth frame loop from asset files named colour plus index. For "green" the
     * order is green0 to green5, then green4 down to green1: ten frames, so the loop bounces
     * without repeating the end frames.
     */
    private ArrayList<BitmapDescriptor> loadFrameIcons(String color) {
        ArrayList<BitmapDescriptor> icons = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            icons.add(BitmapDescriptorFactory.fromAsset(color + i + ".png"));
        }
        for (int i = 4; i > 0; i--) {
            icons.add(BitmapDescriptorFactory.fromAsset(color + i + ".png"));
        }
        return icons;
    }

    private void addGpsMarker(LatLng latLng, IndexMode.DataEntity.GPSEntity gps) {
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        markerOption.title(gps.getName());
        markerOption.draggable(false);
        markerOption.icons(loadFrameIcons("green"));
        // The icon frames play as an animation, with period setting the frame timing.
        markerOption.period(1);
        Marker marker = aMap.addMarker(markerOption);
        // Resets the matched flag and stores the entity on the marker, so updateGpsMarkers can
        // find it by serial.
        gps.setUp(false);
        marker.setObject(gps);
        gpsMarkers.add(marker);
    }

    /**
     * Cases that open a screen only set intent, and it is started once at the end. Menu cases
     * toggle the menu first so it closes behind the new screen.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.my_head:
            case R.id.header_logo:
                toggleHeader();
                break;
            case R.id.right_iv:
                intent = new Intent(getActivity(), MessageActivity.class);
                // Opening the message screen clears the badge, which hides it.
                badgeView.setBadgeCount(0);
                break;
            case R.id.left_iv:
                slidingMenu.toggle();
                break;
            case R.id.location:
                // A longitude of exactly 0 counts as no usable fix. The camera jumps to maximum
                // zoom and then animates to the fix.
                if (lastLocation != null && lastLocation.getLongitude() != 0) {
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(aMap.getMaxZoomLevel()));
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
                }
                break;
            case R.id.myinfo:
                slidingMenu.toggle();
                intent = new Intent(getActivity(), MyInfoActivity.class);
                break;
            case R.id.setting:
                slidingMenu.toggle();
                intent = new Intent(getActivity(), SettingActivity.class);
                break;
            case R.id.abouus:
                intent = new Intent(getActivity(), AboutUsActivity.class);
                slidingMenu.toggle();
                break;
            case R.id.bdcl:
                // Collapses the header, then switches the host activity's tab by index.
                toggleHeader();
                ((MainActivity) getActivity()).selectTab(3);
                break;
            case R.id.sfcl:
                toggleHeader();
                ((MainActivity) getActivity()).selectTab(2);
                break;
            case R.id.sxcl:
                toggleHeader();
                ((MainActivity) getActivity()).selectTab(3);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    //获取未读消息数
    public void refreshUnreadCount() {
        // The token travels as a query parameter. The status field is compared as the string
        // "200", and data.messageCount is parsed into the badge.
        RequestParams requestParams = new RequestParams("https://api.fleet.example/api/getnotice?token=" + prefs.getString("token") + "&p=getcount");
        x.http().get(requestParams, new MyCallback() {
            @Override
            public void onSucces(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("status").equals("200")) {
                        badgeView.setBadgeCount(Integer.parseInt(jsonObject.getJSONObject("data").getString("messageCount")));
                    } else {
                        ToastUtils.showMessage(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Direction depends on whether the header is fully expanded (translationY 0). Trace from
     * initViews, where the title alpha is 0: collapsing runs alpha 0→0, so every frame sets the
     * title to 1 and hides headerLinear and the mail icon. Expanding then runs 0→1 from the
     * title's alpha 1, fading the title out and the header content back in.
     */
    private void toggleHeader() {
        ValueAnimator translateAnimator;
        ValueAnimator paddingAnimator;
        ValueAnimator alphaAnimator;
        if (headerView.getTranslationY() == 0.0) {
            // Collapsing goes from 0 to the header height; applyHeaderOffset turns the value into
            // a negative translation clamped at minHeaderTranslation.
            translateAnimator = ValueAnimator.ofInt(0, headerView.getHeight());
            paddingAnimator = ValueAnimator.ofInt(headerFrame.getPaddingTop(), 0);
            alphaAnimator = ValueAnimator.ofFloat(titleView.getAlpha(), 0.0f);
        } else {
            translateAnimator = ValueAnimator.ofInt(headerView.getHeight(), 0);
            paddingAnimator = ValueAnimator.ofInt(0, DensityUtil.dip2px(30));
            alphaAnimator = ValueAnimator.ofFloat(0.0f, titleView.getAlpha());
        }
        assert translateAnimator != null : Toast.makeText(getActivity(), "null", Toast.LENGTH_SHORT);
        translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                applyHeaderOffset((Integer) valueAnimator.getAnimatedValue());
            }
        });
        paddingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                headerFrame.setPadding(0, (Integer) valueAnimator.getAnimatedValue(), 0, 0);
            }
        });
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                titleView.setAlpha(1 - (float) animation.getAnimatedValue());
                headerLinear.setAlpha((float) animation.getAnimatedValue());
                headerUsername.setAlpha((float) animation.getAnimatedValue());
                rightImageView.setAlpha((float) animation.getAnimatedValue());
                // At a value of exactly 0 the header content is removed from layout and the mail
                // icon is hidden, so neither takes touches while collapsed.
                if ((float) animation.getAnimatedValue() == 0) {
                    headerLinear.setVisibility(View.GONE);
                    rightImageView.setVisibility(View.INVISIBLE);
                } else {
                    headerLinear.setVisibility(View.VISIBLE);
                    rightImageView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The three animators share one duration and start together so translation, padding and
        // fade stay in step.
        translateAnimator.setDuration(500);
        paddingAnimator.setDuration(500);
        alphaAnimator.setDuration(500);
        translateAnimator.start();
        paddingAnimator.start();
        alphaAnimator.start();
    }

    /**
     * Clamps the translation, then turns it into progress from 0 to 1. Example with a minimum of
     * -144: translate 72 gives -72, factor 0.5, and the ease-in-out curve gives 0.5 at the
     * midpoint, which drives the logo morph.
     */
    private void applyHeaderOffset(int translate) {
        headerView.setTranslationY(Math.max(-translate, minHeaderTranslation));
        float offsetFactor = clamp(headerView.getTranslationY() / minHeaderTranslation, 0, 1);
        float progress = new AccelerateDecelerateInterpolator().getInterpolation(offsetFactor);
        transformView(headerLogo, leftImageView, progress);
    }

    /**
     * Returns min below the range and max above it; assumes min <= max.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Uses layout bounds, which ignore translation and scale, so both rects stay fixed while the
     * views animate.
     */
    private RectF getViewRect(RectF rectF, View view) {
        rectF.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        return rectF;
    }


    /**
     * Scales the source view toward the target's size divided by 1.3 and moves its centre by the
     * centre difference, both times progress. Example: a 130 px logo and a 50 px icon give
     * 50/1.3/130 ≈ 0.296, so the scale is 1 at progress 0, about 0.648 at 0.5 and about 0.296 at
     * 1. The X offset is applied with its sign flipped, and the header's current translation is
     * subtracted from the Y offset.
     */
    private void transformView(View endView, View userButton, float progress) {
        getViewRect(sourceRect, endView);
        getViewRect(targetRect, userButton);
        float initScale = (float) (1.0 + (targetRect.width() / 1.3 / sourceRect.width() - 1.0) * progress);
        float yScale = (float) (1.0 + (targetRect.height() / 1.3 / sourceRect.height() - 1.0) * progress);
        float translationX = (targetRect.left + targetRect.right - sourceRect.left - sourceRect.right) * 0.5f * progress;
        float translationY = (targetRect.top + targetRect.bottom - sourceRect.top - sourceRect.bottom) * 0.5f * progress;
        endView.setTranslationX(-translationX);
        endView.setTranslationY(translationY - headerView.getTranslationY());
        endView.setScaleX(initScale);
        endView.setScaleY(yScale);
    }

    /**
     * Resolves the theme's actionBarSize once and caches it in pixels; a resolved value of 0 is
     * resolved again on the next call.
     */
    public int getActionBarHeight() {
        if (cachedActionBarHeight != 0) {
            return cachedActionBarHeight;
        }
        getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        cachedActionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        return cachedActionBarHeight;
    }

    public void refreshIndexData() {
        // Max cache age 0 forces a fresh response on every poll, and the connect timeout is 5 s.
        RequestParams request = new RequestParams("https://api.fleet.example/api/getindex?token=" + prefs.getString("token"));
        request.setCacheMaxAge(0L);//缓存有效期为0
        request.setConnectTimeout(5000);//设置请求超时
        x.http().get(request, new MyCallback() {
            @Override
            public void onSucces(String result) {
                // A null handler means onDestroy has run; returning here also ends the polling
                // chain.
                if (handler == null) {
                    return; // 页面已销毁
                }
                if (aMap == null) {
                    LogUtil.e("地图初始化未完成");
                    return;
                }
                IndexMode index = new Gson().fromJson(result, IndexMode.class);
                if (bdCarNumberView != null) {
                    bdCarNumberView.setText("" + index.getData().getSnNumber());
                    sfCarNumberView.setText("" + index.getData().getStatusNumber());
                    sxCarNumberView.setText("" + index.getData().getLostNumber());
                }
                updateGpsMarkers(index.getData().getGPS());
                // Fits the camera only once, and only when both vehicles and the user's fix are
                // known, with a 10 px margin.
                if (!boundsFitted && gpsMarkers.size() != 0 && lastLocation != null) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    for (Marker marker : gpsMarkers) {
                        builder.include(marker.getPosition());
                    }
                    aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                    boundsFitted = true;
                }
                // While a vehicle is selected, each refresh re-centres on it so the camera follows
                // it.
                if (selectedMarker != null) {// 可视化点
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(selectedMarker.getPosition());
                    aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));

                }
                dismissProgress();
                // Success schedules the next poll after 5 s; errors below wait 10 s.
                handler.postDelayed(refreshRunnable, 5000);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LogUtil.e(ex.getMessage());
                dismissProgress();
                if (handler == null) {
                    return; // 页面已销毁
                }
                handler.postDelayed(refreshRunnable, 10000);
            }
        });
    }

    /**
     * A marker tap is handled as an info-window click. Returning true consumes it, so the map's
     * default tap handling does not run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        onInfoWindowClick(marker);
        return true;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Error code 0 is a successful fix; only those are stored and forwarded.
        if (aMapLocation != null &&
                aMapLocation.getErrorCode() == 0) {
            lastLocation = aMapLocation;
            if (locationChangedListener != null) {
                locationChangedListener.onLocationChanged(aMapLocation);
            }
            // If the first on-screen marker has id "0", it is moved toward the new fix.
            if (!aMap.getMapScreenMarkers().isEmpty() && aMap.getMapScreenMarkers().get(0).getId().equals("0")) {
                moveMarkerAlongPolyline(aMap.getMapScreenMarkers().get(0), new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
            }
        } else {
            // On failure, a toast appears only when both the GPS and network providers are off;
            // the error code and detail are always logged.
            if (!isLocationEnabled(getActivity())) {
                ToastUtils.showMessage("定位未开启，定位失败！");
            }
            LogUtil.e(aMapLocation.getErrorCode() + " : " + aMapLocation.getErrorInfo());
            LogUtil.e(aMapLocation.getLocationDetail());
        }
    }

    /**
     * Created with the fragment on the main thread, so posted moves run on the main thread.
     */
    Handler moveHandler = new Handler();
    List<MoverUtils> movers = new ArrayList<>();

    /**
     * Draws an invisible two-point polyline from the marker to the target. For each segment it
     * gets slope and intercept from TrajectoryUtils and steps latitude from start toward end,
     * putting the marker on the line at each step. A vertical segment (slope Double.MAX_VALUE)
     * keeps the start longitude.
     */
    public void moveMarkerAlongPolyline(final Marker marker, final LatLng target) {
        moveHandler.post(new Runnable() {
            @Override
            public void run() {
                List<LatLng> points = new LinkedList<LatLng>();
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.add(marker.getPosition());
                polylineOptions.add(target);
                polylineOptions.width(10);
                polylineOptions.color(Color.TRANSPARENT);
                Polyline polyline = aMap.addPolyline(polylineOptions);
                for (int i = 0; i < polyline.getPoints().size() - 1; i++) {
                    LatLng startPoint = polyline.getPoints().get(i);
                    LatLng endPoint = polyline.getPoints().get(i + 1);
                    marker.setPosition(startPoint);
                    double slope = TrajectoryUtils.getSlope(startPoint, endPoint);
                    boolean isInverse = (startPoint.latitude > endPoint.latitude);
                    double xMoveDistance = isInverse ? TrajectoryUtils.getXMoveDistance(slope) : -1 * TrajectoryUtils.getXMoveDistance(slope);
                    double intercept = TrajectoryUtils.getInterception(slope, startPoint);
                    // 沿直线逐步移动标记
                    for (double j = startPoint.latitude; !((j > endPoint.latitude) ^ isInverse); j -= xMoveDistance) {
                        LatLng latLng = null;
                        if (slope != Double.MAX_VALUE) {
                            latLng = new LatLng(j, (j - intercept) / slope);
                        } else {
                            latLng = new LatLng(j, startPoint.longitude);
                        }
                        marker.setPosition(latLng);
                    }
                    if (i + 1 == polyline.getPoints().size() - 1) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * True when the GPS provider or the network provider is enabled.
     */
    public final static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsProvider || networkProvider;
    }

    /**
     * 监听点击infowindow窗口事件回调
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Markers without an attached entity are ignored; only addGpsMarker attaches one.
        if (marker.getObject() == null) return;
        // The previous selection always goes back to green icons. Tapping the same marker again
        // hides its window and clears the selection.
        if (selectedMarker != null) {
            selectedMarker.setIcons(loadFrameIcons("green"));//恢复绿色图标
            if (selectedMarker.getId().equals(marker.getId())) {
                selectedMarker.hideInfoWindow();
                selectedMarker = null;
                return;
            }
        }
        selectedMarker = marker;
        // Selecting a vehicle stops the one-time fit of all vehicles from happening later.
        boundsFitted = true;// 设置为true 不再把所有车辆缩放到视野内
        selectedMarker.setIcons(loadFrameIcons("red"));//选中车辆显示红色图标
        selectedMarker.showInfoWindow();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(selectedMarker.getPosition());
        // Jumps to maximum zoom, then animates to the bounds of the single point, which centres
        // the vehicle.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(aMap.getMaxZoomLevel()));
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
        aMap.invalidate();
    }

    /**
     * Reconciles markers with the server list by serial. Example: markers A and B, server returns
     * B and C. A is unmatched, so it is toasted as lost and removed. B is matched and slides to
     * its new position if that changed. C stays unflagged and gets a new marker.
     */
    private void updateGpsMarkers(List<IndexMode.DataEntity.GPSEntity> newMarkers) {
        // Lost markers are collected here and removed after the loop, because gpsMarkers cannot be
        // changed while it is being iterated.
        ArrayList<Marker> arrayList = new ArrayList<>();
        for (Marker marker : gpsMarkers) {
            IndexMode.DataEntity.GPSEntity old = (IndexMode.DataEntity.GPSEntity) marker.getObject();
            old.setUp(false);
            for (IndexMode.DataEntity.GPSEntity gps : newMarkers) {
                if (old.getSn().equals(gps.getSn())) {
                    LatLng oldLatLng = marker.getPosition();
                    // Server coordinates are converted with SystemUtils before the exact
                    // comparison, so both positions are in map coordinates.
                    LatLng newLatLng = SystemUtils.GpsLatLngToAmapLatLng(Double.parseDouble(gps.getLatitude()), Double.parseDouble(gps.getLongitude()));
                    if (oldLatLng.latitude != newLatLng.latitude || oldLatLng.longitude != newLatLng.longitude) {
                        smoothMoveMarker(marker, newLatLng);
                        LogUtil.e("更新 : " + old.getName());
                    }
                    // Flags both sides: the old entity so its marker is kept, and the new one so
                    // no duplicate marker is added below.
                    gps.setUp(true);
                    old.setUp(true);
                }
            }
            if (old == null || !old.isUp()) {
                LogUtil.e(old.getName() + "车辆丢失");
                ToastUtils.showMessage(old.getName() + "车辆丢失");
                arrayList.add(marker);
                marker.remove();
            }
        }
        if (arrayList.size() != 0) {
            gpsMarkers.removeAll(arrayList);
            arrayList.clear();
        }
        // Only entities no existing marker claimed get a new marker.
        for (IndexMode.DataEntity.GPSEntity gps : newMarkers) {
            if (!gps.isUp()) {
                addGpsMarker(SystemUtils.GpsLatLngToAmapLatLng(Double.parseDouble(gps.getLatitude()), Double.parseDouble(gps.getLongitude())), gps);
            }
        }

    }

    /**
     * Moves the marker in eight equal steps on a new background thread, 500 ms apart, taking 4 s
     * in all, which is within the 5 s polling interval.
     */
    private void smoothMoveMarker(final Marker marker, final LatLng latLng) {
        final List<LatLng> points = new ArrayList<>();
        LatLng start, end;
        start = marker.getPosition();
        end = latLng;
        //构造起点与终点之间的中间点
        LatLng p1 = new LatLng((start.latitude + end.latitude) / 2, (start.longitude + end.longitude) / 2);
        LatLng p2 = new LatLng((start.latitude + p1.latitude) / 2, (start.longitude + p1.longitude) / 2);
        LatLng p3 = new LatLng((start.latitude + p2.latitude) / 2, (start.longitude + p2.longitude) / 2);
        LatLng p4 = new LatLng((p2.latitude + p1.latitude) / 2, (p2.longitude + p1.longitude) / 2);
        LatLng p5 = new LatLng((p1.latitude + end.latitude) / 2, (p1.longitude + end.longitude) / 2);
        LatLng p6 = new LatLng((p1.latitude + p5.latitude) / 2, (p1.longitude + p5.longitude) / 2);
        LatLng p7 = new LatLng((p5.latitude + end.latitude) / 2, (p5.longitude + end.longitude) / 2);

        // The midpoints split the path into eighths: p3 = 1/8, p2 = 1/4, p4 = 3/8, p1 = 1/2, p6 =
        // 5/8, p5 = 3/4, p7 = 7/8, then the end. For latitudes 0 to 8 the marker visits 1, 2, … 8.
        points.add(p3);
        points.add(p2);
        points.add(p4);
        points.add(p1);
        points.add(p6);
        points.add(p5);
        points.add(p7);
        points.add(latLng);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < points.size(); i++) {
                        marker.setPosition(points.get(i));
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
