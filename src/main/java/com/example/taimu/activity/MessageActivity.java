/*
 * Shows the user's vehicle alert notices in a pull-to-refresh list and lets them open one or clear
 * them all. Each resume triggers a refresh and clears local push notifications; a refresh
 * downloads the list with the saved token and replaces messages, the list the adapter reads. Each
 * row first shows the stored location text, then starts an AMap reverse geocode of the notice's
 * coordinates and swaps in the returned address if the row still shows the same notice. Clearing
 * asks for confirmation, sends a delete request and reloads on success.
 */
package com.example.taimu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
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
import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.mode.BaseMode;
import com.example.taimu.mode.MessageMode;
import com.example.taimu.utils.MyCallback;
import com.example.taimu.utils.ToastUtils;
import android.support.v7.widget.DividerItemDecoration;
import com.example.taimu.view.PullRefreshRecyclerView;
import com.example.taimu.view.RefreshScrollRecyclerView;
import com.example.taimu.view.CustomDialog.CustomDialogBuilder;
import com.google.gson.Gson;
import com.jauker.widget.BadgeView;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.list_layout)
public class MessageActivity extends BaseActivity implements View.OnClickListener, PullRefreshRecyclerView.OnRefreshListener {

    @ViewInject(R.id.prrv)
    private RefreshScrollRecyclerView listView;

    private MessageAdapter adapter;

    /**
     * Backing data for the adapter; only loadMessages replaces its contents, and the adapter reads
     * it by position.
     */
    List<MessageMode.DataBean> messages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLeftImageView().setVisibility(View.VISIBLE);
        setTitle("通\t\t知");
        adapter = new MessageAdapter();
        // This activity receives the list's refresh and load-more callbacks.
        listView.setRefreshLoadMoreListener(this);
        listView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        listView.setEmptyText("无通知");
        listView.setAdapter(adapter);
    }

    class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Each row root sends clicks to the activity's onClick, which reads the notice from the
         * row's tag.
         */
        public MessageViewHolder createHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_message_item_layout, parent, false);
            MessageViewHolder holder = new MessageViewHolder(layout);
            layout.setOnClickListener(MessageActivity.this);
            // Injection fills the holder's annotated text and image views from the inflated
            // layout; without it they stay null.
            x.view().inject(holder, layout);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MessageViewHolder holder = (MessageViewHolder) viewHolder;
            final MessageMode.DataBean item = messages.get(position);
            holder.carName.setText(item.getName());
            holder.alertTime.setText(item.getAlerttime());
            // Example: alertstatus "Y" and power "N" give "状态:已设防 已断电", then the location line and
            // the notice content; power "Y" leaves an empty part after the space.
            String content = String.format("状态:%1$s", item.getAlertstatus().equals("Y") ? "已设防" : "未设防") + " " + (item.getPower().equals("Y") ? "" : "已断电") + "\n"
                    + "最近记录的位置:" + item.getAlertlocation() + "\n"
                    + item.getContent();
            holder.contentText.setText(content);
            // The dot shows for any readstatus other than "Y".
            holder.unreadDot.setVisibility(item.getReadstatus().equals("Y") ? View.INVISIBLE : View.VISIBLE);
            final BadgeView badge = new BadgeView(getBaseContext());
            badge.setTargetView(holder.itemView);
            badge.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            badge.setHideOnNull(false);
            GeocodeSearch geocoderSearch = new GeocodeSearch(getBaseContext());
            geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int resCode) {
                    // The row's tag is set to this item right after the query starts, so a result
                    // that arrives after the row was rebound to another notice is ignored.
                    if (holder.itemView.getTag() != item) {
                        return; // 这一行已复用给别的通知
                    }
                    // Only result code 0 updates the row; every other code is only logged.
                    if (resCode == 0) {
                        if (result != null && result.getRegeocodeAddress() != null
                                && result.getRegeocodeAddress().getFormatAddress() != null) {
                            String addressName = result.getRegeocodeAddress().getFormatAddress();
                            String content = String.format("状态:%1$s", item.getAlertstatus().equals("Y") ? "已设防" : "未设防") + " " + (item.getPower().equals("Y") ? "" : "已断电") + "\n"
                                    + "最近记录的位置:" + addressName + "\n"
                                    + item.getContent();
                            holder.contentText.setText(content);
                            // The address is also stored in the notice, so the item handed on in
                            // onClick carries it and later binds show it before geocoding.
                            item.setAlertlocation(result.getRegeocodeAddress().getFormatAddress());
                            holder.itemView.setTag(item);
                        } else {
                            LogUtil.e("无地址信息");
                        }
                    } else if (resCode == 27) {
                        LogUtil.e("地址搜索失败,请检查网络连接！");
                    } else if (resCode == 32) {
                        LogUtil.e("key验证无效！");
                    } else {
                        LogUtil.e("未知错误，请稍后重试!错误码为:" + resCode);
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                }
            });
            // Coordinates arrive as strings; Double.parseDouble throws NumberFormatException on
            // text that is not a number. The search uses a radius of 200 with AMAP coordinates.
            RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(Double.parseDouble(item.getLatitude())
                    , Double.parseDouble(item.getLongitude())), 200, GeocodeSearch.AMAP);
            geocoderSearch.getFromLocationAsyn(query);
            // This tag is what both onClick and the geocode callback above read.
            holder.itemView.setTag(item);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        public MessageAdapter setFilter(List<String> newlist) {
            return this;
        }

        public class MessageViewHolder extends RecyclerView.ViewHolder {

            @ViewInject(R.id.car_name)
            private TextView carName;
            @ViewInject(R.id.car_distance)
            private TextView contentText;
            @ViewInject(R.id.message_time)
            private TextView alertTime;
            @ViewInject(R.id.isred)
            private ImageView unreadDot;

            public MessageViewHolder(View itemView) {
                super(itemView);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Row roots and the right header text share this listener and are told apart by view id.
        switch (v.getId()) {
            case R.id.message_item:
                // The tag holds the notice bound in onBindViewHolder.
                MessageMode.DataBean messageItem = (MessageMode.DataBean) v.getTag();
                Intent intent = new Intent(this, MessageContentActivity.class);
                intent.putExtra("message", messageItem);
                startActivity(intent);
                break;
            case R.id.right_tv:
                CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this);
                dialogBuilder.setTitle("清空通知");
                dialogBuilder.setMessage("确定要清空通知吗?");
                dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clearMessages();
                    }
                }).setNegativeButton("取消", null);
                dialogBuilder.create().show();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list refreshes on each resume, and local notifications from both XG push and MiPush
        // are removed while the list is shown.
        listView.autoRefresh();
        XGPushManager.clearLocalNotifications(this);
        MiPushClient.clearNotification(this);
    }

    @Override
    public void onRefresh() {
        // 请求数据
        loadMessages();
    }

    @Override
    public void onLoadMore() {
        // No page request is sent; loading more only calls startLoadMore on the list.
        listView.startLoadMore();
    }

    private void loadMessages() {
        showProgress(this);
        // The saved token and p=getdata go in the query string of a GET request.
        RequestParams request = new RequestParams("https://api.carservice.example/api/getnotice?token=" + sharedPrefs.getString("token") + "&p=getdata");
        x.http().get(request, new MyCallback() {
            @Override
            public void onSucces(String json) {
                MessageMode mapModel = new Gson().fromJson(json, MessageMode.class);
                // On status "200" the whole list is replaced, not appended to; otherwise the old
                // rows stay and the server's msg is shown.
                if (mapModel.getStatus().equals("200")) {
                    messages.clear();
                    messages.addAll(mapModel.getData());
                } else {
                    ToastUtils.showMessage(mapModel.getMsg());
                }
                // The adapter is notified on both branches, and the clear button is shown only
                // when at least one notice remains, with this activity as its click listener.
                adapter.notifyDataSetChanged();
                listView.startRefresh();
                listView.startLoadMore();
                if (messages.size() == 0) {
                    setRightText("清空", View.GONE, null);
                } else {
                    setRightText("清空", View.VISIBLE, MessageActivity.this);
                }
                dismissProgress();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Progress is dismissed on error too, so a failed load does not leave it shown.
                super.onError(ex, isOnCallback);
                LogUtil.e(ex.getMessage());
                dismissProgress();
            }
        });
    }

    private void clearMessages() {
        // Same endpoint as loadMessages, but with p=delete.
        String deviceUrl = "https://api.carservice.example/api/getnotice?token=" + sharedPrefs.getString("token") + "&p=delete";
        showProgress(this);
        RequestParams request = new RequestParams(deviceUrl);
        x.http().get(request, new MyCallback() {
            @Override
            public void onSucces(String json) {
                // BaseMode.init parses the reply; on isOk the list is reloaded, which shows its
                // own progress, and the server's msg is shown whether or not the delete succeeded.
                BaseMode mapModel = BaseMode.init(json);
                if (mapModel.isOk()) {
                    loadMessages();
                }
                ToastUtils.showMessage(mapModel.getMsg());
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

}
