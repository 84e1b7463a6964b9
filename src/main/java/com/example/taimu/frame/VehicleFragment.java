/*
 * Shows the user's vehicles in a pull-to-refresh list and opens an add screen or a detail screen
 * from it. A refresh gesture calls onRefresh, which runs loadCars. loadCars fetches the vehicle
 * list over HTTP using the stored token, parses it with Gson into CarMode, swaps the shared cars
 * list and notifies CarAdapter. CarAdapter fills each row with name, status, speed and mileages,
 * then starts an asynchronous reverse-geocode lookup that replaces the location text when an
 * address arrives. Each row's view is tagged with its DataEntity, so the click and switch
 * callbacks can recover the car from the view alone.
 */
package com.example.taimu.frame;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.example.taimu.R;
import com.example.taimu.activity.AddCarActivity;
import com.example.taimu.activity.SeeCarActivity;
import com.example.taimu.mode.CarMode;
import com.example.taimu.utils.MyCallback;
import android.support.v7.widget.DividerItemDecoration;
import com.example.taimu.view.PullRefreshRecyclerView;
import com.example.taimu.view.RefreshScrollRecyclerView;
import com.example.taimu.view.SlideSwitchView;
import com.google.gson.Gson;
import org.xutils.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.list_layout)
public class VehicleFragment extends BaseFragment implements View.OnClickListener, PullRefreshRecyclerView.OnRefreshListener, SlideSwitchView.OnStateChangedListener {

    @ViewInject(R.id.prrv)
    private RefreshScrollRecyclerView recyclerView;
    /**
     * Built in initList; it reads the cars field on every call, so it reflects whatever list that
     * field currently references.
     */
    private CarAdapter adapter;
    @ViewInject(R.id.right_iv)
    private ImageView addIcon;
    /**
     * Shared by loadCars, which replaces the reference, and CarAdapter, which reads it for
     * counting and binding; it starts empty, so the adapter reports zero rows before the first
     * load.
     */
    List<CarMode.DataEntity> cars = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initList();
    }

    /**
     * The refresh listener registered here is what turns a pull gesture into onRefresh and
     * therefore into a network load.
     */
    private void initList() {
        LogUtil.e("设防");

        // The header's right icon is reused as an add button; its clicks reach onClick under the
        // R.id.right_iv case.
        addIcon.setVisibility(View.VISIBLE);
        addIcon.setImageResource(R.mipmap.ic_add_white_36dp);
        addIcon.setOnClickListener(this);

        adapter = new CarAdapter();
        recyclerView.setRefreshLoadMoreListener(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Shown while the list has no rows, which is the case until a load succeeds, because cars
        // starts empty.
        recyclerView.setEmptyText("未添加车辆");
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Acts only when the fragment is flagged visible; recyclerView is null until injection has
        // run, hence the check.
        if (getUserVisibleHint()) {
            if (recyclerView != null) {
                recyclerView.stopLoadMore();
            }
        }

    }

    /**
     * A fragment that is shown and hidden through transactions does not get onResume on each
     * reveal, so the same load-more reset is repeated here when it becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (recyclerView != null) {
                recyclerView.stopLoadMore();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for a view that is neither the add icon nor a tagged row, and then nothing is
        // launched.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.right_iv:
                LogUtil.e("添加车两");
                intent = new Intent(getActivity(), AddCarActivity.class);
                break;
        }

        // Rows carry their DataEntity as tag and this fragment as click listener, so a tag of this
        // type means a row was tapped. The check runs after the switch, so a tagged view launches
        // the detail screen. DataEntity being Parcelable is what lets putExtra carry it.
        if (v.getTag() instanceof CarMode.DataEntity) {
            intent = new Intent(getActivity(), SeeCarActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("car", (CarMode.DataEntity) v.getTag());
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void toggleToOn(View view) {
        // Both directions go to one method, which flips the switch's state itself instead of
        // trusting the direction reported.
        toggleCarSwitch((SlideSwitchView) view);
    }

    @Override
    public void toggleToOff(View view) {
        toggleCarSwitch((SlideSwitchView) view);
    }

    /**
     * Inverts the switch's current opened state and logs the car name from its tag; the tag must
     * be a DataEntity, or the cast throws.
     */
    public void toggleCarSwitch(SlideSwitchView view) {
        view.setOpened(!view.isOpened());
        LogUtil.e(((CarMode.DataEntity) view.getTag()).getName());
    }

    @Override
    public void onRefresh() {
        loadCars();
    }

    @Override
    public void onRefreshComplete() {
        recyclerView.startLoadMore();
    }

    /**
     * Shows progress, then sends a GET with the token appended as a query parameter. On success
     * the whole data list replaces cars; on error the failure is only logged and the previous list
     * stays on screen. Progress is dismissed on both paths.
     */
    private void loadCars() {
        showProgress();
        RequestParams params = new RequestParams("https://api.vehicle.example/api/getcar?token=" + prefs.getString("token"));
        x.http().get(params, new MyCallback() {

            @Override
            public void onSucces(String result) {
                CarMode carMode = new Gson().fromJson(result, CarMode.class);
                cars = carMode.getData();
                adapter.notifyDataSetChanged();
                recyclerView.startRefresh();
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

    /**
     * Single view type; every row is a CarViewHolder over the fragment's cars field.
     */
    class CarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        /**
         * Inflates a row, makes the fragment its click listener, then lets xUtils inject the
         * holder's TextViews. Injection has to happen here, because onBindViewHolder writes
         * straight into those fields.
         */
        public CarViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_vehicle_item_layout, parent, false);
            CarViewHolder carViewHolder = new CarViewHolder(view);
            view.setOnClickListener(VehicleFragment.this);
            x.view().inject(carViewHolder, view);
            return carViewHolder;
        }

        @Override
        public int getItemCount() {
            return cars.size();
        }

        public CarAdapter withNames(List<String> names) {
            return this;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only produces CarViewHolder.
            final CarViewHolder h = (CarViewHolder) holder;
            final CarMode.DataEntity car = cars.get(position);
            h.itemView.setTag(car);
            h.nameView.setText(car.getName());

            // Example: alertstatus "Y" and power "N" shows "状态:已设防 已断电"; alertstatus "N" and power
            // "Y" shows the disarmed label with a trailing space. alertstatus and power must be
            // non-null here, since equals is called on them.
            if (car.isNormal()) {
                h.statusView.setText(String.format("状态:%1$s", (car.getAlertstatus().equals("Y") ? "已设防" : "未设防") + " " + (car.getPower().equals("Y") ? "" : "已断电")));
            } else {
                h.statusView.setText(String.format("状态:%1$s", "已失效"));
            }


            // Shows the stored location first; the lookup below may replace it once an address
            // comes back.
            h.locationView.setText(String.format("位置:%1$s", car.getAlertlocation()));
            // For example, speed 40 shows as "速度:40km/h"; the two mileage lines are formatted the
            // same way.
            h.speedView.setText(String.format("速度:%1$skm/h", car.getSpeed()));
            h.mileageView.setText(String.format("当日里程:%1$skm", car.getMileage()));
            h.totalMileageView.setText(String.format("总里程:%1$skm", car.getTotlemileage()));

            //逆向地理编码查询条件：逆进地理编码查询的地理坐标点、查询范围、坐标类型。
            GeocodeSearch geocodeSearch = new GeocodeSearch(getActivity());
            // A new GeocodeSearch is made on each bind; its callback can arrive after the holder
            // has been rebound to another position.
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                    // Compares by reference with the tag set at bind time, so a late answer for a
                    // car whose holder now shows a different car is dropped.
                    if (h.itemView.getTag() != car) {
                        return; // 这一行已复用给别的车辆
                    }
                    // Code 0 is success; storing the address in the car means a later bind shows
                    // it straight from alertlocation.
                    if (rCode == 0) {
                        if (result != null && result.getRegeocodeAddress() != null
                                && result.getRegeocodeAddress().getFormatAddress() != null) {
                            car.setAlertlocation(result.getRegeocodeAddress().getFormatAddress());
                            h.locationView.setText(String.format("位置:%1$s", car.getAlertlocation()));
                            h.itemView.setTag(car);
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

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                }
            });
            // Latitude and longitude are strings parsed here, so a null or non-numeric value
            // throws during binding; the query uses a search radius of 200 and the AMAP coordinate
            // type.
            RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(Double.parseDouble(car.getLatitude()), Double.parseDouble(car.getLongitude())), 200, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);

            h.itemView.setTag(car);

        }

        /**
         * The fields are private but are filled reflectively by xUtils in newViewHolder; the
         * enclosing adapter reads them directly.
         */
        public class CarViewHolder extends RecyclerView.ViewHolder {

            @ViewInject(R.id.car_name)
            private TextView nameView;

            @ViewInject(R.id.car_status)
            private TextView statusView;

            @ViewInject(R.id.car_location)
            private TextView locationView;

            @ViewInject(R.id.car_speed)
            private TextView speedView;

            @ViewInject(R.id.car_mileage)
            private TextView mileageView;

            @ViewInject(R.id.car_totlemileage)
            private TextView totalMileageView;

            public CarViewHolder(View v) {
                super(v);
            }
        }

    }
}
