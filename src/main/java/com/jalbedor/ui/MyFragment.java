/*
 * Builds the "my" settings screen. onViewCreated registers the fragment on the default EventBus,
 * finds the views, wires the click handlers and fills the filing-number label, and onResume asks
 * AdUtils for a banner in flAd each time the fragment comes back to the foreground. The ad-free
 * row opens a dialog showing today's count of watched reward videos; accepting starts a rewarded
 * video, and a valid reward records the watch and posts "hide_ad". onReceiveMsg handles that
 * message on the main thread by emptying the banner container. As a SuggestionInterface, the
 * fragment finishes the given activity whether the request succeeded or failed.
 */
package com.jalbedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ToastUtils;
import com.jalbedor.R;
import com.jalbedor.baselibrary.activity.CommonWebViewActivity;
import com.jalbedor.baselibrary.utils.ApiUtils;
import com.jalbedor.baselibrary.utils.CommonUtils;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.bean.EventMessage;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.lib.utils.HelpUtils;
import com.jalbedor.lib.utils.VideoHelpAdUtils;
import com.jalbedor.snmi_sugg.Interface.SuggestionInterface;
import com.jalbedor.snmi_sugg.SuggestionActivity;
import com.jalbedor.utils.AdUtils;
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyFragment extends Fragment implements SuggestionInterface{

    View home_item_ad_free;
    TextView tvIpc;
    RelativeLayout rlIpc;
    FrameLayout flAd;
    ImageView iv_close;
    View rl_ad_set;

    View home_item_s;
    View home_item_user_server;
    View home_item_feedback;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the view is inflated without a parent, so the root element's layout
        // attributes are not resolved against container; the fragment manager attaches the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_my, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here so this fragment receives the "hide_ad" message that watchVideoAd posts.
        // It is unregistered in onDestroyView.
        EventBus.getDefault().register(this);
        // findView must run before setListener, because setListener dereferences the fields that
        // findView assigns and would throw on nulls otherwise.
        findView(view);
        setListener();


        // Joins a fixed label with the fixed registration number; tapping the row (rlIpc) opens
        // the registry site in CommonWebViewActivity.
        String icpNum = "备案号：" + "沪ICP备2021035225号-16A";
        tvIpc.setText(icpNum);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setListener() {
        // SplashActivity sets isAdFree before its audit time has passed, so in that period the
        // ad-free row is gone; the listener below is still attached but cannot be reached while
        // the row is hidden.
        if (AdManager.isAdFree) {
            home_item_ad_free.setVisibility(View.GONE);
        }
        
        home_item_ad_free.setOnClickListener(view -> showAdWatchCountDialog());

        rlIpc.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), CommonWebViewActivity.class);
            intent.putExtra("url","https://beian.miit.gov.cn/");
            startActivity(intent);
        });

        // The second argument is the page title, privacy agreement here and user agreement on the
        // next line, and it is the only thing that differs between the two rows.
        home_item_s.setOnClickListener(view -> CommonUtils.startPrivacyActivity(getContext(),"隐私协议"));
        home_item_user_server.setOnClickListener(view -> CommonUtils.startPrivacyActivity(getContext(),"用户协议"));

        home_item_feedback.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SuggestionActivity.class);
            // Passes the service number and the class name of this fragment, which implements
            // SuggestionInterface, to the feedback screen.
            intent.putExtra("kfNumber", ADConstant.KF_NUMBER);
            intent.putExtra("clzName",MyFragment.class.getName());
            startActivity(intent);
            ApiUtils.report("mine_feedback");
        });


        rl_ad_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpUtils.startAdSetActivity(getActivity());
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void doReqSuccessed(Activity activity) {
        // Success and failure both close the activity passed in, so the feedback screen ends the
        // same way on either outcome.
        activity.finish();
    }

    @Override
    public void doReqFailed(Activity activity) {
        activity.finish();
    }

    private void findView(View view) {
        home_item_ad_free = view.findViewById(R.id.home_item_ad_free);
        tvIpc = view.findViewById(R.id.tv_ipc);
        rlIpc = view.findViewById(R.id.rl_ipc);
        flAd = view.findViewById(R.id.fl_ad);
        iv_close = view.findViewById(R.id.iv_close);
        rl_ad_set = view.findViewById(R.id.rl_ad_set);

        home_item_s = view.findViewById(R.id.home_item_s);
        home_item_user_server = view.findViewById(R.id.home_item_user_server);
        home_item_feedback = view.findViewById(R.id.home_item_feedback);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the banner is requested again each time, even after "hide_ad"
        // emptied flAd; the simple class name "MyFragment" is passed along with the container and
        // its close button.
        AdUtils.showBannerAd(getActivity(), getClass().getSimpleName(), flAd, iv_close);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage eventMessage) {
        // Only the "hide_ad" message acts here; any other EventMessage is ignored.
        if(eventMessage.getMessage().equals("hide_ad")) {
            flAd.removeAllViews();
        }
    }

    private void showAdWatchCountDialog() {
        // The count is read once, when the dialog is built, so the text does not change while the
        // dialog stays open.
        int todayCount = AdManager.getTodayAdCount();
        new MaterialDialog.Builder(getContext())
                .title("观看视频提示")
                .content("观看一次视频可获得1小时免广告特权。\n累计观看三次视频可获得24小时免广告特权。\n今日已观看 " + todayCount + " 次视频。")
                .positiveText("继续观看")
                .negativeText("取消")
                .onPositive((dialog, which) -> watchVideoAd())
                .show();
    }

    private void watchVideoAd() {
        VideoHelpAdUtils.initVideoAd(new VideoHelpAdUtils.OnClickCallBack() {
            @Override
            public void onRewardArrived(boolean isRewardValid) {
                // An invalid reward does nothing: no toast, no recorded watch and no message. A
                // valid one records the watch and then posts "hide_ad", which reaches onReceiveMsg
                // while this fragment is registered.
                if (isRewardValid) {
                    ToastUtils.showLong("恭喜您获得免广告奖励");
                    // 记录广告观看
                    AdManager.onAdWatched();
                    EventBus.getDefault().post(new EventMessage("hide_ad"));
                }
            }
            @Override
            public void onVideoComplete() {}
            @Override
            public void onAdCloseForResult(int result) {}

            @Override
            public void onAdClose() {

            }

            @Override
            public void onError() {
                ToastUtils.showLong("获取广告失败，请重试");
            }
        });
    }
}
