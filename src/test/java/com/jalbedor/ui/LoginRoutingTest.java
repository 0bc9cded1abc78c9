/*
 * Checks where the app sends a user who wants to log in or go ad-free, and what ServiceUtils
 * reports about the network, by setting shadowed connectivity and telephony state. setNetwork
 * installs an active NetworkInfo and, for a real transport, matching capabilities on the active
 * network. routeFrom calls goToLoginActivity and returns the intent it started for a result, or
 * null. The main-screen test also checks that MainActivity registers its network callback on
 * creation and removes it on destroy, and that two quick calls to isFastClick are throttled.
 */
package com.jalbedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.blankj.utilcode.util.SPStaticUtils;
import com.jalbedor.TestSupport;
import com.jalbedor.login.ui.MemberVipActivity;
import com.jalbedor.login.ui.UVerifyPhoneActivity;
import com.jalbedor.login.ui.UserLoginActivity;
import com.jalbedor.utils.ServiceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** 启动页的会员/免广告入口、登录页选择、网络与防连点工具 */
@RunWith(RobolectricTestRunner.class)
public class LoginRoutingTest {
    /**
     * Both managers come from the test application in setUp, and their shadows are changed as each
     * test goes on.
     */
    private ConnectivityManager mConnectivity;
    private TelephonyManager mTelephony;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        mConnectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** 把当前网络设为 Wi-Fi、蜂窝或无网络（transport 为 -1） */
    private void setNetwork(int type, int transport) {
        // A negative transport clears the active network; the type is then ignored.
        if (transport < 0) {
            shadowOf(mConnectivity).setActiveNetworkInfo(null);
            return;
        }
        // A connected, available network of the given type with subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(mConnectivity).setActiveNetworkInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        // Capabilities are tied to the active network, so helpers that read the active network's
        // transports see the one given.
        shadowOf(mConnectivity).setNetworkCapabilities(mConnectivity.getActiveNetwork(), capabilities);
    }

    private static ShadowActivity.IntentForResult routeFrom(Activity activity) {
        ServiceUtils.goToLoginActivity(activity, true);
        // Robolectric returns null here when nothing was started for a result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void vipClickOnSplashGoesToLoginOrVipPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Drops the intent from the splash's own hand-off, so the next read gets the one from the
        // VIP click.
        shadowOf(splash).getNextStartedActivity();

        splash.onVipNoAdClick();
        android.content.Intent vip = shadowOf(splash).getNextStartedActivity();
        assertEquals(MemberVipActivity.class.getName(), vip.getComponent().getClassName());
        // Only the presence of these extras is checked, not their values.
        for (String extra : new String[] {"user_WxAppid", "AuthSDKInfoStr", "kfNumber", "clsName"}) {
            assertTrue(extra, vip.hasExtra(extra));
        }

        // After "isLogin" is stored as true, the same click opens UserLoginActivity instead of
        // MemberVipActivity.
        SPStaticUtils.put("isLogin", true);
        splash.onVipNoAdClick();
        assertEquals(UserLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginScreenIsChosenByNetworkSimAndMobileData() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        setNetwork(0, -1);
        // With no network nothing is started and a toast explains why.
        assertNull(routeFrom(activity));
        assertEquals("当前网络不可用~", TestSupport.latestToast());

        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi stays active from here on, so the login screen is chosen by SIM state and the
        // mobile data setting rather than by transport. With no SIM the user goes to
        // UserLoginActivity with bindAIPhone set and without AuthSDKInfoStr.
        shadowOf(mTelephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ShadowActivity.IntentForResult noSim = routeFrom(activity);
        assertEquals(UserLoginActivity.class.getName(), noSim.intent.getComponent().getClassName());
        assertTrue(noSim.intent.getBooleanExtra("bindAIPhone", false));
        assertFalse(noSim.intent.hasExtra("AuthSDKInfoStr"));
        assertEquals(10010, noSim.requestCode);

        shadowOf(mTelephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // With a ready SIM but mobile data off, UserLoginActivity gets AuthSDKInfoStr instead.
        shadowOf(mTelephony).setDataEnabled(false);
        ShadowActivity.IntentForResult dataOff = routeFrom(activity);
        assertEquals(UserLoginActivity.class.getName(), dataOff.intent.getComponent().getClassName());
        assertTrue(dataOff.intent.hasExtra("AuthSDKInfoStr"));
        assertEquals(10010, dataOff.requestCode);

        shadowOf(mTelephony).setDataEnabled(true);
        // With a ready SIM and mobile data on, the user goes to UVerifyPhoneActivity; all three
        // routes use request code 10010.
        ShadowActivity.IntentForResult oneTap = routeFrom(activity);
        assertEquals(UVerifyPhoneActivity.class.getName(), oneTap.intent.getComponent().getClassName());
        assertEquals(10010, oneTap.requestCode);
    }

    @Test
    public void networkHelpersReadConnectivityState() {
        Context app = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(ServiceUtils.iConnected(app));
        assertTrue(ServiceUtils.isWifiConnected(app));

        setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertTrue(ServiceUtils.iConnected(app));
        assertFalse(ServiceUtils.isWifiConnected(app));
        assertTrue(ServiceUtils.isMobileData(app));
        // The variant without a Context gives the same answer on a cellular network.
        assertTrue(ServiceUtils.isMobileData());

        shadowOf(mTelephony).setDataEnabled(false);
        // getMobileDataEnabled follows the TelephonyManager data setting, not the active
        // transport.
        assertFalse(ServiceUtils.getMobileDataEnabled());
        shadowOf(mTelephony).setDataEnabled(true);
        assertTrue(ServiceUtils.getMobileDataEnabled());

        setNetwork(0, -1);
        assertFalse(ServiceUtils.iConnected(app));
        assertFalse(ServiceUtils.isWifiConnected(app));
    }

    @Test
    public void mainActivityRegistersNetworkCallbackAndFastClickIsThrottled() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Exactly one callback is registered while MainActivity is alive, and destroy removes it.
        assertEquals(1, shadowOf(mConnectivity).getNetworkCallbacks().size());
        main.pause().stop().destroy();
        assertTrue(shadowOf(mConnectivity).getNetworkCallbacks().isEmpty());

        // The first call records the time; a second call right after it returns false.
        ServiceUtils.isFastClick();
        assertFalse(ServiceUtils.isFastClick());
    }
}
