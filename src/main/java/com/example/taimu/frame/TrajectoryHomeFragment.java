/*
 * Lets the user pick a car and a time range and then opens a trajectory playback screen. The car
 * list is fetched from getcar into cars and shown in a sliding side menu, where a tap on a row
 * sets selectedCar. The start and end fields get default values and are edited through date-time
 * pick dialogs. Tapping the title bar's right text runs two requests in order: gettrajectory
 * checks the range, and only on status 200 does loadGps fetch the GPS points. Both responses and
 * the chosen range are then handed to TrajectoryActivity.
 */
package com.example.taimu.frame;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.xutils.common.util.LogUtil;
import com.example.slidingmenulibrary.SlidingMenu;
import com.example.taimu.R;
import com.example.taimu.activity.MainActivity;
import com.example.taimu.activity.TrajectoryActivity;
import com.example.taimu.mode.CarMode;
import com.example.taimu.utils.DateTimePickDialogUtil;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.SystemUtils;
import com.example.taimu.utils.ToastUtils;
import com.example.taimu.view.PullRefreshRecyclerView;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_trajectory_home)
public class TrajectoryHomeFragment extends BaseFragment implements View.OnClickListener, PullRefreshRecyclerView.OnRefreshListener {

    private static final String PARAM1_KEY = "param1";
    private static final String PARAM2_KEY = "param2";

    @ViewInject(R.id.root)
    private View rootView;

    @ViewInject(R.id.start_time)
    private TextView startTimeView;

    @ViewInject(R.id.end_time)
    private TextView endTimeView;

    @ViewInject(R.id.c_car_name)
    private TextView carNameView;

    @ViewInject(R.id.right_tv)
    private TextView rightView;

    private TrajectoryCarAdapter adapter;

    private SlidingMenu slidingMenu;

    /**
     * Replaced by each fetchCars; the side-menu adapter reads it directly.
     */
    private List<CarMode.DataEntity> cars = new ArrayList<CarMode.DataEntity>();

    /**
     * Stays null until a list with at least one car arrives or a menu row is tapped;
     * queryTrajectory refuses to run while it is null.
     */
    private CarMode.DataEntity selectedCar = null;

    /**
     * Holds only the dialog opened by the latest click, so onDestroy can dismiss it.
     */
    private DateTimePickDialogUtil pickDialog = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        // The title bar's right text, shown as 查看, starts the query.
        rightView.setVisibility(View.VISIBLE);
        rightView.setText("查看");
        rightView.setOnClickListener(this);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Date date = new Date();
        // Start defaults to the current day at 00:00 and end to now. For example, at 14:37 the
        // fields show the same day at 00:00 and at 14:37; the format drops seconds.
        date.setHours(0);
        date.setMinutes(0);
        startTimeView.setText(format.format(date));
        endTimeView.setText(format.format(new Date()));

        view.findViewById(R.id.layout_1).setOnClickListener(this);
        view.findViewById(R.id.layout_2).setOnClickListener(this);
        view.findViewById(R.id.layout_3).setOnClickListener(this);

        // The menu must exist before fetchCars, because its callback notifies the adapter created
        // in initMenu.
        initMenu();
        fetchCars();
    }

    private void fetchCars() {
        showProgress();
        RequestParams param = new RequestParams("https://api.cartrack.example/api/getcar?token=" + prefs.getString("token"));
        x.http().get(param, new MyCallback() {
            @Override
            public void onSucces(String data) {
                Gson gson = new Gson();
                CarMode carMode = gson.fromJson(data, CarMode.class);
                cars = carMode.getData();
                // Each successful load resets the selection to the first car; an empty list keeps
                // whatever was selected before.
                if(cars.size() > 0) {
                    selectedCar = cars.get(0);
                }
                if (selectedCar != null) {
                    carNameView.setText(selectedCar.getName());
                }
                adapter.notifyDataSetChanged();
                dismissProgress();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LogUtil.e(ex.getMessage());
                dismissProgress();
            }
        });
    }

    private void initMenu() {
        slidingMenu = new SlidingMenu(getActivity());
        slidingMenu.setMode(1); //设置滑动的方向，两个从左或者从右，一个既可以左又可以右
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(null);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset); //设置侧拉栏距离
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchModeAbove(2);
        slidingMenu.setBehindScrollScale(0.0f);
        slidingMenu.attachToActivity(getActivity(), 1);
        slidingMenu.setMenu(R.layout.activity_car_list);
        // Pads the menu by the status bar height so its list starts below the status bar.
        slidingMenu.getMenu().setPadding(0, SystemUtils.getStatusBarHeight(), 0, 0);
        ListView listView = (ListView)slidingMenu.findViewById(R.id.list);
        adapter = new TrajectoryCarAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag holds its car, set in getView.
                selectedCar = (CarMode.DataEntity)view.getTag();
                carNameView.setText(selectedCar.getName());
                slidingMenu.toggle();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Cleared on every click, so after a menu or query click onDestroy has no dialog to
        // dismiss.
        pickDialog = null;
        switch(v.getId()) {
            case R.id.layout_1:
                slidingMenu.toggle();
                break;
            case R.id.layout_2:
                pickDialog = new DateTimePickDialogUtil(getActivity(), "开始时间");
                // The dialog writes the chosen time back into the given text view.
                pickDialog.showDateTimePickDialog(startTimeView);
                break;
            case R.id.layout_3:
                pickDialog = new DateTimePickDialogUtil(getActivity(), "结束时间");
                pickDialog.showDateTimePickDialog(endTimeView);
                break;
            case R.id.right_tv:
                queryTrajectory();
                break;
        }
        if(getActivity() instanceof MainActivity) {
        }
    }

    @Override
    public void onDestroy() {
        if(pickDialog!=null){
            pickDialog.dismiss();
        }
        pickDialog = null;
        super.onDestroy();
    }

    class TrajectoryCarAdapter extends BaseAdapter {

        @Override
        public Object getItem(int i) {
            return getCar(i);
        }

        @Override
        public int getCount() {
            return cars.size();
        }

        public CarMode.DataEntity getCar(int i) {
            return cars.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new row on every call and tags it with its car for the item click
            // listener.
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.car_item, null);
            TextView carName = (TextView)itemView.findViewById(R.id.car_name);
            carName.setText(getCar(i).getName());
            itemView.setTag(getCar(i));
            return itemView;
        }
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onRefresh() {
        fetchCars();
    }

    private void queryTrajectory() {
        if(selectedCar==null) {
            ToastUtils.showMessage("请选择车辆");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date start = format.parse(startTimeView.getText().toString());
            Date end = format.parse(endTimeView.getText().toString());
            // The end must be strictly later, so 08:00 to 08:00 on the same day is rejected. If
            // either text fails to parse, the stack trace is printed and the query still goes
            // ahead.
            if (end.getTime()<=start.getTime()) {
                ToastUtils.showMessage("结束时间必须大于开始时间");
                return;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        showProgress();
        RequestParams param = new RequestParams("https://api.cartrack.example/api/gettrajectory");
        param.addParameter("token", prefs.getString("token"));
        param.addParameter("sn",selectedCar.getSn());
        // The times are sent as displayed, in the yyyy-MM-dd HH:mm form.
        param.addParameter("s", startTimeView.getText().toString());
        param.addParameter("e",endTimeView.getText().toString());
        LogUtil.e(param.toString());
        x.http().get(param, new MyCallback() {
            @Override
            public void onSucces(String data) {
                LogUtil.e("回放: "+ data);
                try {
                    JSONObject object = new JSONObject(data);
                    // getString also accepts a numeric status, turning 200 into "200".
                    if(object.getString("status").equals("200")) {
                        // The progress dialog stays open across the second request; loadGps closes
                        // it in every outcome.
                        loadGps(data);
                    } else {
                        dismissProgress();
                        ToastUtils.showMessage(object.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LogUtil.e(ex.getMessage());
                dismissProgress();
            }
        });
    }


    private void loadGps(final String data) {
        RequestParams param = new
                RequestParams("https://api.cartrack.example/api/getgps?token=" + prefs.getString("token") + "&sn=" + selectedCar.getSn());
        param.addParameter("to", startTimeView.getText().toString());
        param.addParameter("tn", endTimeView.getText().toString());
        LogUtil.e("gps : " + param.toString());
        x.http().get(param, new MyCallback() {
            @Override
            public void onSucces(String data1) {
                try {
                    JSONObject object = new JSONObject(data1);
                    if(object.getString("status").equals("200")) {
                        JSONObject dataObject = object.getJSONObject("data");
                        JSONArray array = dataObject.getJSONArray("trajectory");
                        // An empty trajectory array ends the flow with a message instead of
                        // opening the player.
                        if(array.length()==0) {
                            dismissProgress();
                            ToastUtils.showMessage("无可回放轨迹");
                            return;
                        }
                        Intent intent = new Intent(getActivity(),TrajectoryActivity.class);
                        // The gettrajectory response is passed as data and the getgps data object
                        // as gps, together with the range and the car.
                        intent.putExtra("data", data);
                        intent.putExtra("gps", dataObject.toString());
                        intent.putExtra("start_time", startTimeView.getText().toString());
                        intent.putExtra("end_time", endTimeView.getText().toString());
                        intent.putExtra("car", selectedCar);
                        startActivity(intent);
                        dismissProgress();
                    } else {
                        dismissProgress();
                        ToastUtils.showMessage(object.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LogUtil.e(ex.getMessage());
                dismissProgress();
            }
        });
    }
}
