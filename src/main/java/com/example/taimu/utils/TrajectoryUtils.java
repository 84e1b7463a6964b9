/*
 * Animates a marker along a route on an AMap. init draws the points as a red polyline, puts the
 * marker on the first point facing the first segment, and moves the camera. play then runs a
 * worker thread that walks the segments from playPosition. For each segment the worker posts its
 * endpoints to the handler (what 2), turns the marker to the segment's bearing, and steps it along
 * the line every 80 ms. pause only clears ispaly, and the worker saves its index at the next
 * segment start. After the last segment it resets to 0 and posts what 1.
 */
package com.example.taimu.utils;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;

import java.util.List;

/**
 * 封装了一些车辆的轨迹信息通过传入一切经纬度数组 显示在地图上
 */
public class TrajectoryUtils {
    /**
     * DISTANCE is one animation step along a segment, in degrees; getXMoveDistance turns it into a
     * latitude step.
     */
    private static final double DISTANCE = 0.0001;
    private static final int TIME_INTERVAL = 80;
    private Polyline mVirtureRoad;
    private Marker mMoveMarker;
    private int playPosition = 0;
    private volatile boolean ispaly;
    // 正在播放的线程；暂停后它走到下一段开头才退出，其间再播放就让它接着走，不另起线程
    private volatile Thread worker;
    PlayPositionListener mPlayPositionListener;
    /**
     * The no-arg constructor binds this handler to the looper of the thread that builds this
     * object, so listener callbacks run there rather than on the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                if (mPlayPositionListener!=null){
                    mPlayPositionListener.onPlayed();
                }
            }
            if (msg.what == 2) {
                LatLng[] latLngs = (LatLng[]) msg.obj;
                if (mPlayPositionListener != null) {
                    mPlayPositionListener.onPlayPosition(latLngs[0], latLngs[1]);
                }
            }
        }
    };

    /**
     * @param gpsList 坐标数组用于覆盖物
     */
    public void init(List<LatLng> gpsList, AMap mMap,
                     MarkerOptions markerOptions) {
        PolylineOptions polylineOptions = new PolylineOptions();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng latLng : gpsList) {
            //加入坐标点
            polylineOptions.add(latLng);
        }
        // The camera bounds hold only the first point, padded by 10 px. An empty list throws here.
        bounds.include(gpsList.get(0));
        polylineOptions.width(10);
        polylineOptions.color(Color.RED);
        //聚合到地图上
        markerOptions.position(polylineOptions.getPoints().get(0));
        mVirtureRoad = mMap.addPolyline(polylineOptions);
        mMoveMarker = mMap.addMarker(markerOptions);
        // getAngle(0) needs a second point, so a list with fewer than two points throws a
        // RuntimeException.
        mMoveMarker.setRotateAngle((float) getAngle(0));
        //地图视野调整
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 10));

    }

    /**
     * 开始播放
     */
    public synchronized void play() {
        if (!isPlay()) {
            ispaly = true;
            if (worker == null) {
                moveLooper();
            }
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (isPlay()) {
            ispaly = false;
        }
    }

    public boolean isPlay() {
        return ispaly;
    }

    /**
     * 覆盖物的移动：在子线程中沿轨迹逐段移动标记
     */
    private void moveLooper() {
        worker = new Thread() {

            public void run() {
                // playPosition is written on the worker thread and read on the next play; the
                // worker stops and clears itself under the same lock as play.
                while (ispaly && worker == this) {

                    for (int i = playPosition; i < mVirtureRoad.getPoints()
                            .size() - 1; i++) {
                        // The check and the save of playPosition share play's lock. A play
                        // arriving now either keeps this worker going or finds worker null and
                        // starts a new one.
                        synchronized (TrajectoryUtils.this) {
                            if (!ispaly) {
                                playPosition = i;
                                worker = null;
                                return;
                            }
                        }
                        LatLng startPoint = mVirtureRoad.getPoints().get(i);
                        LatLng endPoint = mVirtureRoad.getPoints().get(i + 1);
                        if (handler != null) {
                            Message message = new Message();
                            message.what = 2;

                            // A fresh array is sent for each segment; the handler reads [0] as the
                            // start and [1] as the end.
                            LatLng[] mLatLngs = {startPoint, endPoint};
                            message.obj = mLatLngs;
                            handler.sendMessage(message);

                        }
                        mMoveMarker.setPosition(startPoint);

                        mMoveMarker.setRotateAngle((float) getAngle(startPoint,
                                endPoint));
                        // 每一步在纬度方向上的移动距离
                        double moveDistance = TrajectoryUtils
                                .getXMoveDistance(getSlope(startPoint,
                                        endPoint));
                        // 是否向南移动（起点纬度大于终点纬度）
                        boolean isend = startPoint.latitude > endPoint.latitude;
                        double slope = getSlope(startPoint, endPoint);
                        // 是否为竖直线（斜率无穷大）
                        boolean isLine = slope == Double.MAX_VALUE;
                        // Heading south the step is subtracted from the latitude each round;
                        // heading north it is added, through the line moveDistance -= moveX below.
                        double moveX;
                        if (isend)
                            moveX = moveDistance;
                        else
                            moveX = -1 * moveDistance;
                        // The intercept b solves latitude = slope × longitude + b, so each
                        // latitude maps back to longitude (lat − b) / slope on the segment.
                        double intercept = getInterception(slope,
                                startPoint);
                        // 此后作为当前纬度使用
                        moveDistance = startPoint.latitude;
                        // The loop runs while the marker is still on the start side of the end
                        // latitude. Example: a vertical segment from latitude 30.0000 south to
                        // 29.9998 has a step of 0.0001, places the marker at 30.0000 and 29.9999,
                        // and stops at about 29.9998.
                        while ((moveDistance > endPoint.latitude) == isend) {
                            LatLng latlng;
                            if (isLine)
                                latlng = new LatLng(moveDistance,
                                        startPoint.longitude);
                            else
                                latlng = new LatLng(moveDistance,
                                        (moveDistance - intercept) / slope);

                            mMoveMarker.setPosition(latlng);
                            try {
                                // Each position is held for TIME_INTERVAL; an interrupt is only
                                // logged, and stepping continues.
                                Thread.sleep(TIME_INTERVAL);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            moveDistance -= moveX;

                        }
                        // When i + 1 is the last index, the final segment has just been drawn.
                        // Resetting under the lock makes the next play start from the first point.
                        if (i + 1 == mVirtureRoad.getPoints().size() - 1) {
                            // 轨迹播放完成，重置并回调
                            synchronized (TrajectoryUtils.this) {
                                playPosition = 0;
                                ispaly = false;
                                worker = null;
                            }
                            if (handler != null) {
                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);
                            }
                        }
                    }

                }
            }

            ;
        };
        worker.start();
    }

    /**
     * 计算每一步在纬度方向上的移动距离
     */
    public static double getXMoveDistance(double slope) {
        if (slope == Double.MAX_VALUE) {
            return DISTANCE;
        }
        // For a step of DISTANCE along a line of slope k, the latitude part is
        // DISTANCE·|k|/√(1+k²). Slope 1 gives about 0.0000707, and a steep line approaches 0.0001.
        return Math.abs((DISTANCE * slope) / Math.sqrt(1 + slope * slope));
    }

    /**
     * 夹角
     */
    public double getAngle(int index) {
        if ((index + 1) < mVirtureRoad.getPoints().size()) {
            return getAngle(mVirtureRoad.getPoints().get(index),
                    mVirtureRoad.getPoints().get(index + 1));
        } else {
            throw new RuntimeException("index out of bonds");
        }

    }

    /**
     * 获得两个点之间连线的方向角，正北方向为0度
     */
    public static double getAngle(LatLng fromPoint, LatLng toPoint) {
        double slope = getSlope(fromPoint, toPoint);
        // 斜率无穷大
        if (slope == Double.MAX_VALUE) {
            // With equal longitudes the bearing is 0 if latitude rises, and 180 otherwise.
            if (toPoint.latitude > fromPoint.latitude) {
                return 0;
            } else {
                return 180;
            }
        }
        float deltAngle = 0;
        // The atan range only covers half the circle. Adding 180 flips the bearing when the
        // segment heads west (its longitude decreases).
        if (toPoint.longitude < fromPoint.longitude) {
            deltAngle = 180;
        }
        // atan gives −90 to 90 degrees measured from the east axis, and subtracting 90 shifts that
        // frame. Traced: eastward slope 1 gives 45 − 90 = −45, westward slope 1 gives 45 + 180 −
        // 90 = 135, and a near-flat eastward segment gives about −90.
        double radio = Math.atan(slope);
        // 计算出与正北斜的角
        return 180 * (radio / Math.PI) + deltAngle - 90;
    }

    /**
     * 求截距
     */
    public static double getInterception(double slope, LatLng latLng) {
        return latLng.latitude - slope * latLng.longitude;
    }

    /**
     * 获取传入的点段的斜率 直接可以根据点段计算
     */
    private double getSlope(int index) {
        if ((index + 1) < mVirtureRoad.getPoints().size()) {
            return getSlope(mVirtureRoad.getPoints().get(index),
                    mVirtureRoad.getPoints().get(index + 1));
        } else {
            throw new RuntimeException("index out of bonds");
        }

    }

    /**
     * 斜率
     */
    public static double getSlope(LatLng fromPoint, LatLng toPoint) {
        // Equal longitudes return Double.MAX_VALUE, a vertical marker that callers compare with
        // ==.
        if (toPoint.longitude == fromPoint.longitude) {
            return Double.MAX_VALUE;
        }
        double deltaLatitude = toPoint.latitude - fromPoint.latitude;
        // A zero latitude change becomes 0.000001, so the slope is never 0 and the later division
        // by it stays finite. Such a segment counts as heading north, and its stepping loop places
        // the marker just once.
        if (deltaLatitude == 0)
            deltaLatitude = 0.000001;
        return deltaLatitude / (toPoint.longitude - fromPoint.longitude);
    }

    /**
     * 播放位置和播放完成的回调
     */
    public interface PlayPositionListener {
        void onPlayPosition(LatLng startPosiotion, LatLng endPosition);

        void onPlayed();
    }

    public void setOnPlayPositionListener(
            PlayPositionListener playPositionListener) {
        this.mPlayPositionListener = playPositionListener;
    }
}
