package com.jalbedor.lib.utils;

/**
 * Stand-in for the maker's rewarded video (no ad network here): answers onError, unless a test's
 * own call to setRewardForTest asks it to deliver a reward.
 */
public class VideoHelpAdUtils {
    private static boolean sRewardForTest = false;

    public interface OnClickCallBack {
        void onVideoComplete();

        void onRewardArrived(boolean isRewardValid);

        void onError();

        void onAdClose();

        void onAdCloseForResult(int result);
    }

    /** 仅供测试调用 */
    public static void setRewardForTest(boolean reward) {
        sRewardForTest = reward;
    }

    public static void initVideoAd(OnClickCallBack callBack) {
        if (!sRewardForTest) {
            callBack.onError();
            return;
        }
        callBack.onVideoComplete();
        callBack.onRewardArrived(true);
        callBack.onAdClose();
    }
}
