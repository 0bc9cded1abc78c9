/*
 * Static helpers that check network state through ConnectivityManager and TelephonyManager, route
 * a login request to one of two login screens, watch cellular networks with a callback, and
 * throttle repeated clicks. goToLoginActivity uses iConnected before it opens any screen. The
 * class keeps two pieces of static state: the last click time, read and written by isFastClick,
 * and the registered network callback, which registNetWork stores and unRegistNetWork removes, so
 * registNetWork must run first.
 */
package com.jalbedor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.jalbedor.baselibrary.utils.ApiUtils;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.login.ui.UVerifyPhoneActivity;
import com.jalbedor.login.ui.UserLoginActivity;
import com.jalbedor.login.ui.utils.AppUtilsDevices;

import java.lang.reflect.Method;

public class ServiceUtils {
    /**
     * Starts at 0, so the first isFastClick call always sees a gap far above the limit.
     */
    private static long lastClickTime;
    /**
     * Minimum gap in milliseconds between two clicks for isFastClick to return true.
     */
    private static final int MIN_CLICK_DELAY_TIME = 1000;

    public static void goToLoginActivity(Activity activity) {
        goToLoginActivity(activity, false);
    }

    /**
     * Checks run in a fixed order: no network shows a toast and stops; otherwise the SIM check and
     * then the mobile-enabled check pick the screen. Every screen is started with request code
     * 10010, so the calling activity's onActivityResult must match that code.
     */
    public static void goToLoginActivity(Activity activity, boolean isBindAliPhone) {
        if (!ServiceUtils.iConnected(activity)) {
            ToastUtils.showShort("当前网络不可用~");
	    return;
        }

	// Without a SIM card, UserLoginActivity is opened without the AuthSDKInfoStr extra.
	if (!AppUtilsDevices.hasSimCard(activity)) {
	    Intent intent = new Intent(activity, UserLoginActivity.class);
	    intent.putExtra("bindAIPhone", isBindAliPhone);
	    activity.startActivityForResult(intent, 10010);
	    if (isBindAliPhone) {
                ApiUtils.report("phone_login");
            }
	    return;
        }

	// A SIM is present but isMobileEnableReflex is false, so UserLoginActivity gets the
	// AuthSDKInfoStr extra as well.
	if (!AppUtilsDevices.isMobileEnableReflex(activity)) {
	    Intent intent = new Intent(activity, UserLoginActivity.class);
	    intent.putExtra("bindAIPhone", isBindAliPhone);
	    intent.putExtra("AuthSDKInfoStr", ADConstant.ONE_LOGIN);
	    activity.startActivityForResult(intent, 10010);
	    if (isBindAliPhone) {
                ApiUtils.report("phone_login");
            }
        } else {
	    Intent intent = new Intent(activity, UVerifyPhoneActivity.class);
            intent.putExtra("AuthSDKInfoStr", ADConstant.ONE_LOGIN);
            intent.putExtra("bindAIPhone", isBindAliPhone);
	    activity.startActivityForResult(intent, 10010);
	    // page_uverifyphone is reported on every visit to this screen; one_login is reported only
	    // in bind mode.
	    ApiUtils.report("page_uverifyphone");
	    if (isBindAliPhone) {
                ApiUtils.report("one_login");
            }
	}
    }

    /**
     * Uses the app-wide context from Utils.getApp(), so it needs no caller context; it checks
     * isAvailable rather than isConnected, unlike the Context overload.
     */
    public static boolean isMobileData() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return null;
        return manager.getActiveNetworkInfo();
    }

    public static boolean isMobileData(Context context) {
	try {
	    ConnectivityManager connMgr = (ConnectivityManager)
		    context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connMgr == null) return false;

	    // Below API 23 only the active network is checked; from 23 on, every network is scanned.
	    if (Build.VERSION.SDK_INT < 23) {
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null &&
			networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
	    }else{
		// Any known network with a cellular transport counts as mobile data.
		Network[] networks = connMgr.getAllNetworks();
		// A cellular network counts even when it is not the active one, so a phone on Wi-Fi that
		// also holds a cellular network returns true.
		for (Network network: networks) {
		    NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
		    if (capabilities != null &&
			    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
			return true;
		    }
		}
	    }
	} catch (Exception e) {
	    // Any failure while querying networks falls through to false.
	    e.printStackTrace();
	}
	return false;
    }

    public static boolean getMobileDataEnabled() {
        try {
            TelephonyManager tm = (TelephonyManager) Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return false;
            // API 26 and up has a public isDataEnabled; older releases call the getDataEnabled
            // method through reflection.
            if (Build.VERSION.SDK_INT >= 26) {
                return tm.isDataEnabled();
            } else {
                // getDeclaredMethod throws NoSuchMethodException when the method does not exist,
                // which the catch below logs before false is returned.
                Method getMobileDataEnabledMethod = tm.getClass().getDeclaredMethod("getDataEnabled");
                if (null != getMobileDataEnabledMethod) {
                    return (boolean) getMobileDataEnabledMethod.invoke(tm);
                }
            }
        } catch (Exception e) {
            Log.e("NetworkUtils", "getMobileDataEnabled: ", e);
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)
		context.getSystemService(Context.CONNECTIVITY_SERVICE);
	if (manager == null) return false;

	 if (Build.VERSION.SDK_INT < 23) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            return (networkInfo != null &&
                    networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }else{
	    // Only the active network is checked, unlike isMobileData(Context), which scans every
	    // network.
	    NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
	    if (capabilities != null) {
		return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
	    }
	}
	return false;
    }

    public static boolean iConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)
		context.getSystemService(Context.CONNECTIVITY_SERVICE);
	if (manager == null) return false;

	// Below API 23 any connected active network counts, whatever its type.
	if (Build.VERSION.SDK_INT < 23) {
	    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	    return networkInfo != null && networkInfo.isConnected();
	}else{
	    // From API 23 the active network counts only with a Wi-Fi, cellular or Ethernet transport;
	    // one carrying only another transport, such as Bluetooth, gives false.
	    NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
	    if (capabilities != null) {
		// The active network uses a Wi-Fi, cellular or Ethernet transport
		if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
			|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) 
			|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * 网络回调
     */
    private static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Each call makes a new callback and overwrites the stored one, so unRegistNetWork can remove
     * only the most recent registration.
     */
    public static void registNetWork(Context context) {
        try {
	    ConnectivityManager connMgr =
		    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		networkCallback = new NetworkCallbackImpl();
		// The request matches only cellular networks that offer internet, so Wi-Fi-only changes do
		// not reach the callback.
		NetworkRequest.Builder builder = new NetworkRequest.Builder()
			.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
			.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		connMgr.registerNetworkCallback(builder.build(), networkCallback);
	    }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unRegistNetWork(Context context) {
        try {
	    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Does nothing when registNetWork never stored a callback; the field is not cleared
	    // afterwards.
	    if (networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		connMgr.unregisterNetworkCallback(networkCallback);
	    }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only onCapabilitiesChanged adds behaviour, by logging each transport type it sees; the other
     * overrides just pass the event to the base class.
     */
    private static class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
        @Override
	public void onAvailable(Network network) {
	    super.onAvailable(network);
	}

        @Override
	public void onLosing(Network network, int maxMsToLive) {
	    super.onLosing(network, maxMsToLive);
	}

        @Override
	public void onLost(Network network) {
	    super.onLost(network);
	}

        @Override
	public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
	    // One capability change can write several log lines when the network has more than one of
	    // the checked transports.
	    super.onCapabilitiesChanged(network, networkCapabilities);

	    // Whether connectivity on this network was validated.
	    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

	    // Indicates this network uses a Cellular transport.
	    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
		Log.i("snmitest", "nettype==NetType.CELLULAR");

	    // Indicates this network uses a Wi-Fi or Wi-Fi Aware transport.
	    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
		    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))
		Log.i("snmitest", "nettype==NetType.WIFI");

	    // Indicates this network uses a Bluetooth transport.
	    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
		;

	    // Indicates this network uses an Ethernet transport.
	    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
		Log.i("snmitest", "nettype==NetType.ETHERNET");
	}

        @Override
	public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
	    super.onLinkPropertiesChanged(network, linkProperties);
	}
    }

    /**
     * 距上次点击是否已超过最小间隔，同时记录本次点击时间
     */
    public static boolean isFastClick() {
        // The time is stored even when the result is false; with calls at 5000, 5400 and 5900 ms
        // the last two return false, because each gap is measured from the previous call, not from
        // the last accepted one.
        long time = System.currentTimeMillis();
        boolean flag = (time - lastClickTime) >= MIN_CLICK_DELAY_TIME;
        lastClickTime = time;
        return flag;
    }

}
