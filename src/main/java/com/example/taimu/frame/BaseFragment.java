/*
 * Base class for the app's fragments. It injects the layout through xUtils, gives subclasses a
 * preference helper, fills the shared title bar and back button on each resume, and forwards
 * progress dialogs to a MainActivity host. Event-bus registration is tied to onResume and onPause.
 * A local broadcast receiver lives from onActivityCreated to onDestroy. Subclasses that override
 * these callbacks must call super to keep both pairs balanced, and they get local broadcasts
 * through onBroadcastReceived.
 */
package com.example.taimu.frame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.xutils.common.util.LogUtil;
import com.example.taimu.R;
import com.example.taimu.activity.MainActivity;
import com.example.taimu.application.MainThreadBus;
import com.example.taimu.utils.SharePreferenceUtils;

import org.xutils.x;

public class BaseFragment extends Fragment {
    /**
     * Only title is written into the title bar in onResume; titleRes is stored for callers but not
     * read here.
     */
    private String title;
    private int titleRes;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    /**
     * Set once onCreateView runs and never reset. onViewCreated checks it so views are injected
     * there only when this class's onCreateView did not run, for example when a subclass replaces
     * onCreateView without calling super, so injection does not happen twice.
     */
    private boolean viewCreated = false;

    public boolean showBackButton = true;

    /**
     * Created in onCreateView, so it is null until the view exists; subclasses read the login
     * token from it.
     */
    public SharePreferenceUtils prefs = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewCreated = true;
        prefs =new SharePreferenceUtils(getActivity());
        // xUtils inflates the layout named by the subclass's @ContentView and fills its
        // @ViewInject fields from that layout.
        View view = x.view().inject(this,inflater, container);
        view.setFitsSystemWindows(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!viewCreated) {
            x.view().inject(this,getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so bus events reach the fragment only while
        // it is resumed.
        MainThreadBus.getInstance().register(this);
        TextView textView = (TextView) getView().findViewById(R.id.title);
        if (textView != null) {
            textView.setText(getTitle());
        }
        ImageView left_iv = (ImageView) getView().findViewById(R.id.left_iv);
        // The back handler is attached only when the layout has a left_iv, it is visible, and
        // showBackButton is still true at resume time.
        if (left_iv != null && left_iv.getVisibility() == View.VISIBLE) {
            if (showBackButton) {
                left_iv.setOnClickListener(createBackListener());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainThreadBus.getInstance().unregister(this);
    }

    private View.OnClickListener createBackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On any other host the click does nothing.
                if(getActivity() instanceof MainActivity) {
                    final MainActivity activity = (MainActivity) getActivity();
                    activity.onBackPressed();
                }
            }
        };
    }

    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        LogUtil.e("广播回掉");
            onBroadcastReceived(intent);
        }
    };

    protected void onBroadcastReceived(Intent intent) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerActions(new String[] { "android.net.conn.CONNECTIVITY_CHANGE" });
    }

    /**
     * Every call registers the same receiver again with a new filter, and the single unregister in
     * onDestroy removes all of them. An empty array gives a filter that matches no action.
     */
    protected final void registerActions(String[] actions)
    {
        if (actions == null) {
            return;
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        int i = actions.length;
        for (int j = 0; j < i; j++) {
            filter.addAction(actions[j]);
        }
        // LocalBroadcastManager delivers only intents sent through it inside this app, not
        // system-wide broadcasts.
        manager.registerReceiver(this.receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * The progress helpers act only when the host is MainActivity; on any other host they do
     * nothing.
     */
    public void dismissProgress()
    {
        if(getActivity() instanceof MainActivity){
            MainActivity activity = (MainActivity)getActivity();
            activity.dismissProgress();
        }
    }

    public void showProgress()
    {
        if(getActivity() instanceof MainActivity){
            MainActivity activity = (MainActivity)getActivity();
            activity.showProgress(getActivity());
        }
    }

    public void showProgressWithMessage(String txt)
    {
        if(getActivity() instanceof MainActivity){
            MainActivity activity = (MainActivity)getActivity();
            activity.showProgressWithMessage(getActivity(),txt);
        }
    }
}
