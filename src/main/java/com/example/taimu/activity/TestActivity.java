/*
 * Map screen that replays a recorded trajectory and reverse-geocodes the points it passes. The
 * intent extra "data" is parsed with Gson into a TrajectoryMode. The extra "gps" holds a
 * "trajectory" array of string pairs, each converted with SystemUtils into an AMap LatLng. Those
 * points go to TrajectoryUtils along with a centred marker. The right header text toggles play and
 * pause. Each step TrajectoryUtils reports sets the label to pause and sends a reverse-geocode
 * query, and onPlayed restores the play label. The MapView gets each lifecycle call forwarded, and
 * addresses are only logged.
 */
package com.example.taimu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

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
import com.example.taimu.utils.TrajectoryUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_test)
public class TestActivity extends BaseActivity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener, TrajectoryUtils.PlayPositionListener {

    /**
     * Taken from mapView in onCreate, after mapView.onCreate has run.
     */
    private AMap map;
    @ViewInject(R.id.map)
    private MapView mapView;
    /**
     * Filled once in initTrajectory. It stays empty or partly filled if parsing fails.
     */
    private List<LatLng> points = new ArrayList<LatLng>();
    /**
     * Used only to decide whether the start point is geocoded.
     */
    private TrajectoryMode trajectory;
    private GeocodeSearch geocodeSearch;
    private TrajectoryUtils trajectoryUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mapView.onCreate must run before getMap. The matching onResume, onPause,
        // onSaveInstanceState and onDestroy calls are forwarded below.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        initTrajectory();
        // This label switches between the play and pause texts.
        setRightText("播放", View.VISIBLE, this);
    }

    /**
     * Reads the trajectory from the intent and prepares its playback on the map.
     */
    private void initTrajectory() {

        // Created before the try block so onResume, onPause and onClick can use it even when the
        // intent data fails to parse.
        trajectoryUtils = new TrajectoryUtils();

        geocodeSearch = new GeocodeSearch(this);

        geocodeSearch.setOnGeocodeSearchListener(this);

        try {
            Intent intent = TestActivity.this.getIntent();
            if (intent == null) {
                return;
            }

            trajectory = new Gson().fromJson(intent.getStringExtra("data"), TrajectoryMode.class);

            // A missing "gps" extra makes the JSONObject constructor throw, leaving points empty.
            JSONObject jsonObject = new JSONObject(intent.getStringExtra("gps"));

            JSONArray jsonArray = jsonObject.getJSONArray("trajectory");

            // 初始化路径点
            for (int i = 0; i < jsonArray.length(); i++) {

                // Each entry is a two-element array of strings. For example, ["30.5","114.3"]
                // yields 30.5 and 114.3, passed in that order.
                LatLng latLng = SystemUtils.GpsLatLngToAmapLatLng(
                        Double.parseDouble(jsonArray.getJSONArray(i).getString(0)),
                        Double.parseDouble(jsonArray.getJSONArray(i).getString(1)));
                points.add(latLng);
            }

            MarkerOptions options = new MarkerOptions();
            // The anchor at 0.5, 0.5 centres the marker icon on its point.
            options.anchor(0.5f, 0.5f);
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));

            trajectoryUtils.init(points, map, options);
            trajectoryUtils.setOnPlayPositionListener(this);
        } catch (Exception e) {
            // A failure partway through the loop leaves earlier points in the list and skips init,
            // so playback has nothing to drive.
            LogUtil.e("e: " + e.getMessage());
        }

        // Only the start point is geocoded here; later points are queried as playback reaches
        // them.
        if (trajectory != null && points.size() > 0) {
            reverseGeocode(points.get(0).latitude, points.get(0).longitude);
        }
    }

    /**
     * 响应逆地理编码
     */
    public void reverseGeocode(double lat, double lon) {

        //latLonPoint参数表示一个Latlng，第二参数表示范围多少米，GeocodeSearch.AMAP表示是国测局坐标系还是GPS原生坐标系
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lon), 200, GeocodeSearch.AMAP);
        //异步查询
        geocodeSearch.getFromLocationAsyn(query);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Syncs the label with the player's state when the screen returns.
        if (trajectoryUtils.isPlay())
            getRightTextView().setText("暂停");
        else
            getRightTextView().setText("播放");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen pauses playback, so it does not keep running in the background.
        trajectoryUtils.pause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        trajectoryUtils.pause();
        mapView.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Starting play does not change the label here; onPlayPosition sets it on the first step.
        if (!trajectoryUtils.isPlay()) {
            LogUtil.e("播放");

            trajectoryUtils.play();
        } else {
            LogUtil.e("暂停");

            trajectoryUtils.pause();
            getRightTextView().setText("播放");
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

        // Only code 0 is treated as success. Every other code is just logged.
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                String addressName = result.getRegeocodeAddress().getFormatAddress();
                LogUtil.e(addressName);

            } else {
                LogUtil.e("无地址信息");
            }
        } else if (rCode == 27) {
            LogUtil.e("地址搜索失败,请检查网络连接！");
        } else if (rCode == 32) {
            Log.d("test", "key验证无效！");
        } else {
            Log.d("test", "未知错误，请稍后重试!错误码为:" + rCode);
        }
    }

    @Override
    public void onPlayPosition(LatLng curNode, LatLng nextNode) {

        getRightTextView().setText("暂停");

        // Each playback step sends its own geocode query for the current node.
        reverseGeocode(curNode.latitude, curNode.longitude);

    }

    @Override
    public void onPlayed() {

        LogUtil.e("播放完成");
        // The label goes back to play when the replay ends.
        getRightTextView().setText("播放");
    }
}
