/*
 * Shows one recorded vehicle trip on an AMap 2D map and can replay it with a moving marker.
 * onCreate turns the "data" extra into a TrajectoryMode for the summary text. It also parses the
 * "gps" extra into the shared points list, which initMap hands to TrajectoryUtils along with the
 * map and marker options. The title's right button starts or pauses playback, and TrajectoryUtils
 * reports each step through onPlayPosition and the end through onPlayed. Each step starts an
 * asynchronous reverse-geocode whose result fills the address text in onRegeocodeSearched, and
 * MapView must be sent every lifecycle event.
 */
package com.example.taimu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.mode.TrajectoryMode;
import com.example.taimu.utils.SystemUtils;
import com.example.taimu.utils.ToastUtils;
import com.example.taimu.utils.TrajectoryUtils;
import com.example.taimu.view.LoadingDialog;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.trajectory_fragment)
public class TrajectoryActivity extends BaseActivity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener, TrajectoryUtils.PlayPositionListener {
    @ViewInject(R.id.map)
    private MapView mapView;
    private AMap aMap;
    private LoadingDialog loadingDialog;
    private GeocodeSearch geocodeSearch;
    @ViewInject(R.id.right_tv)
    private TextView rightTv;
    @ViewInject(R.id.drgk)
    private TextView drgkTv;
    @ViewInject(R.id.gjcs)
    private TextView addressTv;
    @ViewInject(R.id.left_iv)
    private ImageView leftIv;
    private TrajectoryMode trajectoryMode;
    private TrajectoryUtils trajectoryUtils;
    /**
     * Track in map coordinates, filled only by parseTrajectory. The same list object is given to
     * TrajectoryUtils.init, and parseTrajectory appends rather than replaces.
     */
    private ArrayList<LatLng> points = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The MapView must get onCreate with the saved state before getMap is called in
        // initViews.
        mapView.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            LogUtil.e("data : " + intent.getStringExtra("data"));
            // The "data" extra is Gson JSON for TrajectoryMode, and its getData part supplies the
            // six summary values shown in initViews.
            trajectoryMode = new Gson().fromJson(intent.getStringExtra("data"), TrajectoryMode.class);
            // Parsing runs before initViews, so points is filled by the time initMap passes it to
            // TrajectoryUtils and geocodes its first point.
            parseTrajectory();
        } else {
            onBackPressed();
        }
        initViews();
    }

    private void initViews() {
        setTitle("查看轨迹");
        rightTv.setVisibility(View.VISIBLE);
        rightTv.setText("播放");
        rightTv.setOnClickListener(this);
        leftIv.setVisibility(View.VISIBLE);
        // The map is fetched and set up once; initMap also creates trajectoryUtils and
        // geocodeSearch, which onResume, onPause, onDestroy and onClick call without null checks.
        if (aMap == null) {
            aMap = mapView.getMap();
            initMap();
        }
        // The drgk format takes six arguments in this order: car name, date, max speed, average
        // speed, mileage and running time.
        String s = String.format(getString(R.string.drgk),
                trajectoryMode.getData().getCarname(),
                trajectoryMode.getData().getDate(),
                trajectoryMode.getData().getMaxspeed(),
                trajectoryMode.getData().getAveragespeed(),
                trajectoryMode.getData().getMileage(),
                trajectoryMode.getData().getRunningtime());
        drgkTv.setText(s);
    }

    private void initMap() {
        //隐藏缩放控件
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        //设置显示指南针
        aMap.getUiSettings().setCompassEnabled(true);
        aMap.getUiSettings().setScaleControlsEnabled(false);

        trajectoryUtils = new TrajectoryUtils();
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
        MarkerOptions markerOptions = new MarkerOptions();
        // Anchoring at (0.5, 0.5) puts the icon's center on the marker's coordinate.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));
        trajectoryUtils.init(points, aMap,markerOptions);
        trajectoryUtils.setOnPlayPositionListener(this);
        // Shows the address of the trip's first point before any playback; an empty track skips
        // the lookup.
        if (trajectoryMode != null) {
            if (points.size() > 0)
                searchAddress(points.get(0).latitude, points.get(0).longitude);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Reparses only when the list is empty, for example after a failed parse, because parsing
        // appends and would duplicate a loaded track.
        if (points.size() == 0)
            parseTrajectory();
        // Keeps the button label in step with playback: "暂停" (pause) while playing, "播放" (play)
        // otherwise.
        if (trajectoryUtils.isPlay()) {
            getRightTextView().setText("暂停");
        } else {
            getRightTextView().setText("播放");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        trajectoryUtils.pause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        trajectoryUtils.pause();
        mapView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_tv:
                // Starting playback leaves the label alone, because the first onPlayPosition
                // callback sets it to "暂停". Pausing resets it to "播放" at once.
                if (!trajectoryUtils.isPlay()) {
                    LogUtil.e("播放");
                    trajectoryUtils.play();
                } else {
                    LogUtil.e("暂停");
                    trajectoryUtils.pause();
                    getRightTextView().setText("播放");
                }
                break;
        }
    }

    private void parseTrajectory() {
        try {
            Intent intent = getIntent();
            if (intent == null) return;
            // Expects a JSON object whose "trajectory" array holds two-item arrays of numeric
            // strings, passed first then second to GpsLatLngToAmapLatLng. A missing extra, bad
            // JSON or an empty array (points.get(0) throws) all end in the catch, which only logs,
            // so points may stay empty or partly filled.
            JSONObject jsonObject = new JSONObject(intent.getStringExtra("gps"));
            JSONArray jsonArray = jsonObject.getJSONArray("trajectory");
            for (int i = 0; i < jsonArray.length(); i++) {
                LatLng latLng = SystemUtils.GpsLatLngToAmapLatLng(Double.parseDouble(jsonArray.getJSONArray(i).getString(0)), Double.parseDouble(jsonArray.getJSONArray(i).getString(1)));
                points.add(latLng);
            }
            LogUtil.e("f : " + points.get(0).latitude + " : " + points.get(0).longitude);
            LogUtil.e("l : " + points.get(points.size() - 1).latitude + " : " + points.get(points.size() - 1).longitude);
        } catch (Exception e) {
            LogUtil.e("e: " + e.getMessage());
        }
    }

    @Override
    public void onPlayPosition(LatLng from, LatLng to) {
        getRightTextView().setText("暂停");
        searchAddress(from.latitude, from.longitude);
    }

    @Override
    public void onPlayed() {
        ToastUtils.showMessage("播放完成");
        getRightTextView().setText("播放");
    }

    /**
     * Only reverse geocoding is requested, so forward-geocode results need no handling.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    public void searchAddress(double latitude, double longitude) {
        // Looks up the address within 200 metres of the point. GeocodeSearch.AMAP is used because
        // the points were already converted to AMap coordinates.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude, longitude), 200, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // This code treats 0 as success and shows the formatted address only when the result, the
        // address and its text are all present. Codes 27 and 32 are logged as a network failure
        // and a failed key check, and any other code is logged with its value.
        if (rCode == 0) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                addressTv.setText(regeocodeResult.getRegeocodeAddress().getFormatAddress());
            } else {
                LogUtil.e("无地址信息");
            }
        } else if (rCode == 27) {
            LogUtil.e("地址搜索失败,请检查网络连接！");
        } else if (rCode == 32) {
            LogUtil.e("key验证无效！");
        } else {
            LogUtil.e("未知错误，请稍后重试!错误码为:" + rCode);
        }
    }
}
