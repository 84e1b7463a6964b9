/*
 * Lists the user's cars with a switch per car for automatic fortification, and opens an edit
 * screen when a row is tapped. A pull-to-refresh reloads the list from the getcar endpoint into
 * the cars field, which the adapter reads directly, so each replacement is followed by
 * notifyDataSetChanged. Toggling a switch goes through handleSwitch, which either posts the new
 * alert status to setCarInfo or forces the switch off for an invalid car; on success the matching
 * entry in cars is updated in place. Each row's view and switch carry their car as a tag, which is
 * how the click and toggle callbacks find it.
 */
package com.example.taimu.frame;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.activity.EditFortificationActivity;
import com.example.taimu.mode.CarMode;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.ToastUtils;
import android.support.v7.widget.DividerItemDecoration;
import com.example.taimu.view.PullRefreshRecyclerView;
import com.example.taimu.view.RefreshScrollRecyclerView;
import com.example.taimu.view.SlideSwitchView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_fortification)
public class FortificationFragment extends BaseFragment implements View.OnClickListener, PullRefreshRecyclerView.OnRefreshListener, SlideSwitchView.OnStateChangedListener {

    @ViewInject(R.id.prrv)
    private RefreshScrollRecyclerView recyclerView;

    /**
     * Replaced wholesale by loadCars; the adapter's count and bindings come straight from this
     * field.
     */
    List<CarMode.DataEntity> cars = new ArrayList<CarMode.DataEntity>();

    private FortificationAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initList();
    }

    private void initList() {
        adapter = new FortificationAdapter();
        // This fragment receives both the refresh and the load-more callbacks.
        recyclerView.setRefreshLoadMoreListener(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setEmptyText("未添加车辆");
        recyclerView.setAdapter(adapter);
    }

    class FortificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public FortificationViewHolder createHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_layout, parent, false);
            final FortificationViewHolder holder = new FortificationViewHolder(view);
            // All rows share the fragment as click listener; onClick recovers the car from the tag
            // set in onBindViewHolder.
            view.setOnClickListener(FortificationFragment.this);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FortificationViewHolder viewHolder = (FortificationViewHolder) holder;
            CarMode.DataEntity car = cars.get(position);
            viewHolder.itemView.setTag(car);
            viewHolder.carNameView.setText(car.getName());
            // A car whose status is 已失效 gets a disabled, closed switch and a status text prefixed
            // with 车辆. Any other status enables the switch, shows on or off text from alertstatus
            // ("Y" means on) and sets the switch from isFort.
            if(car.getStatus().equals("已失效")){
                viewHolder.statusView.setText("车辆"+car.getStatus());
                viewHolder.switchView.setOpened(false);
                viewHolder.switchView.setEnabled(false);
            } else {
                viewHolder.switchView.setEnabled(true);
                if(car.getAlertstatus().equals("Y")){
                    viewHolder.statusView.setText("自动设防已开启");
                } else {
                    viewHolder.statusView.setText("自动设防已关闭");
                }
                viewHolder.switchView.setOpened(car.isFort());
            }
            // The tag is set again on every bind because recycled holders move between cars;
            // handleSwitch reads the car from here.
            viewHolder.switchView.setTag(car);
            viewHolder.switchView.setOnStateChangedListener(FortificationFragment.this);
        }

        public FortificationAdapter withFilter(List<String> list) {
            return this;
        }

        @Override
        public int getItemCount() {
            return cars.size();
        }

        public class FortificationViewHolder extends RecyclerView.ViewHolder  {
            @ViewInject(R.id.car_name)
            private TextView carNameView;
            @ViewInject(R.id.sfsm)
            private TextView statusView;
            @ViewInject(R.id.slideSwitch1)
            private SlideSwitchView switchView;

            public FortificationViewHolder(View convertView) {
                super(convertView);
                x.view().inject(this, convertView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        LogUtil.e("编辑设防");
        // The tag is the car bound to this row in onBindViewHolder.
        CarMode.DataEntity car = (CarMode.DataEntity)v.getTag();
        Intent intent = new Intent(getActivity(),EditFortificationActivity.class);
        intent.putExtra("sn", car.getSn());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        loadCars();
    }

    @Override
    public void onLoadMore() {
        // Load more only drives the view's own loading state; no further page is fetched.
        recyclerView.startLoadMore();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show and hide transactions do not call onResume, so it is invoked by hand when the
        // fragment is shown again.
        if (!hidden)
            onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        // stopLoadMore runs only while the fragment is marked visible to the user and its list
        // view has been injected.
        if (getUserVisibleHint()) {
            if(recyclerView!=null){
                recyclerView.stopLoadMore();
            }
        }
    }

    private void loadCars() {
        showProgress();
        RequestParams param = new RequestParams("https://api.cartrack.example/api/getcar?token=" + prefs.getString("token"));
        x.http().get(param, new MyCallback() {
            @Override
            public void onSucces(String data) {
                Gson gson = new Gson();
                try {
                    CarMode carMode = gson.fromJson(data, CarMode.class);
                    // On success the list is replaced and redrawn. On a JSON parse error the old
                    // list stays and only the progress dialog is closed.
                    cars = carMode.getData();
                    adapter.notifyDataSetChanged();
                    recyclerView.startRefresh();
                    dismissProgress();
                } catch (JsonSyntaxException e) {
                    LogUtil.e("大幅度反弹   " + e.getMessage());
                    dismissProgress();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                LogUtil.e("车辆列表2 " + ex.getMessage());
                dismissProgress();
            }
        });
    }

    private void updateAlertStatus(final CarMode.DataEntity car ,final SlideSwitchView view) {
        showProgress();
        RequestParams param = new RequestParams("https://api.cartrack.example/api/setCarInfo");
        param.setAsJsonContent(true);
        param.addParameter("token", prefs.getString("token"));
        param.addParameter("sn", car.getSn());
        param.addParameter("key", "alertstatus");
        // The value is the inverse of the switch's current state: a switch that reports closed
        // sends "Y", and an open one sends "N".
        param.addParameter("value", !view.isOpened() ? "Y":"N");
        x.http().post(param, new MyCallback() {
            @Override
            public void onSucces(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Success needs both msg 设置成功 and status 200; anything else falls through to
                    // the final dismissProgress without touching the list.
                    if(jsonObject.getString("msg").equals("设置成功")&&
                            jsonObject.getInt("status")==200) {
                        for(int i=0;i<cars.size();i++) {
                            CarMode.DataEntity car1 = cars.get(i);
                            // Matching is by serial number, so the update lands on the entry now
                            // in cars even if the list was reloaded after the row was bound.
                            if (car1.getSn().equals(car.getSn())) {
                                dismissProgress();
                                car1.setAlertstatus(!view.isOpened() ? "Y" : "N");
                                // Passes the row index of the updated car to the list view.
                                recyclerView.setLoadingMode(i);
                                if(car1.isFort()) {
                                    ToastUtils.showMessage(R.mipmap.check, "设防成功");
                                } else {
                                    ToastUtils.showMessage("设防关闭");
                                }
                                // Returns early because the dialog was already dismissed inside
                                // the loop.
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    view.setOpened(view.isOpened());
                }
                dismissProgress();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                dismissProgress();
                view.setOpened(view.isOpened());
                LogUtil.e(ex.getMessage());
            }
        });
    }

    private void handleSwitch(SlideSwitchView view) {
        CarMode.DataEntity car = (CarMode.DataEntity)view.getTag();
        // Both toggle directions come here; updateAlertStatus reads the requested state from the
        // switch itself.
        if(car.isNormal()) {
            updateAlertStatus(car,view);
        } else {
            // An invalid car cannot be fortified, so the switch is pushed back off and no request
            // is sent.
            view.setOpened(false);
            ToastUtils.showMessage(R.mipmap.prompt,"车辆失效,无法设防!");
        }
    }

    @Override
    public void onDestroy() {
        // Ends the list's loading state before the base class unregisters its receiver.
        recyclerView.endLoading();
        super.onDestroy();
    }

    @Override
    public void toggleToOn(View view) {
        handleSwitch((SlideSwitchView) view);
    }

    @Override
    public void toggleToOff(View view) {
        handleSwitch((SlideSwitchView) view);
    }
}
