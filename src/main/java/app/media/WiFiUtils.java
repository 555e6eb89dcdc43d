/*
 * A lazily created singleton around WifiManager and ConnectivityManager that reads Wi-Fi state and
 * can pin the app process to a Wi-Fi network. Some readers call refreshInfo to reload the cached
 * wifiInfo, dhcpInfo and networkInfo fields; others query the managers directly. bindWifiIfNeeded
 * decides whether binding is needed. On the skip paths it runs the caller's Runnable at once.
 * Otherwise lockWifiNetwork registers a BindNetworkCallback, whose onAvailable retries binding and
 * then runs that Runnable, and whose onLost undoes the binding. connectWpa2Network separately asks
 * the system to join a given WPA2 network and stores the credentials on success.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.app.common.helper.DRApplication;
import com.quarero.app.common.helper.DrHelper;

import java.util.List;
import java.util.Locale;

import res.StringRes;

public class WiFiUtils {
    /**
     * Created on first getInstance; the constructor needs AppContext to be available already.
     */
    public static WiFiUtils instance;

    public WifiManager wifiManager;
    public WifiInfo wifiInfo;
    public DhcpInfo dhcpInfo;

    public ConnectivityManager connectivityManager;
    public NetworkInfo networkInfo;

    public WiFiUtils() {
        wifiManager = (WifiManager) AppContext.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        refreshInfo();
    }

    public static synchronized WiFiUtils getInstance() {
        if (instance == null) {
            instance = new WiFiUtils();
        }
        return instance;
    }

    /**
     * Returns true when the "bind" key has never been written, so binding stays on until
     * setBindEnabled(false) is called.
     */
    public static boolean isBindEnabled() {
        SharedPreferences prefs = AppContext.get().getSharedPreferences("bind_wifi_sp", Context.MODE_PRIVATE);
        return prefs.getBoolean("bind", true);
    }

    public static void setBindEnabled(boolean bindEnabled) {
        SharedPreferences prefs = AppContext.get().getSharedPreferences("bind_wifi_sp", Context.MODE_PRIVATE);
        // apply writes asynchronously, but a read in the same process right afterwards already
        // sees the new value.
        prefs.edit().putBoolean("bind", bindEnabled).apply();
    }

    /**
     * Copies DHCP info, connection info and the Wi-Fi NetworkInfo into the fields. Each field
     * keeps its value from the last call and stays null if its manager is missing.
     */
    public final void refreshInfo() {
        if (wifiManager != null) {
            dhcpInfo = wifiManager.getDhcpInfo();
            wifiInfo = wifiManager.getConnectionInfo();
        }

        if (connectivityManager != null) {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
    }

    public String getSsid() {
        refreshInfo();
        // Removes one leading and one trailing double quote, which the platform adds around UTF-8
        // names; for example "\"Home\"" becomes Home.
        return wifiInfo.getSSID().replaceAll("^\"|\"$", "");
    }

    public String getSsidOrEmpty() {
        String ssid = getSsid();
        // Turns an empty string and the placeholders "0x" and "<unknown ssid>" into "", so callers
        // only need to test for one value.
        if (TextUtils.isEmpty(ssid) || "0x".equals(ssid) || "<unknown ssid>".equals(ssid)) {
            return "";
        } else {
            return ssid;
        }
    }

    public String getBssid() {
        refreshInfo();
        if (wifiInfo == null) {
            // Returns the literal string "NULL", not null, when there is no connection info.
            return "NULL";
        }
        return wifiInfo.getBSSID();
    }

    public String getGatewayOrIpAddress() {

        refreshInfo();
        if (dhcpInfo != null) {
            int gateway = dhcpInfo.gateway;
            int ipAddress = wifiInfo.getIpAddress();
            if (gateway != 0) {
                return intToIp(gateway);
            } else if (ipAddress != 0) {
                return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                        (ipAddress & 0xff),
                        (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff),
                        1);
            }
        }
        return null;
    }

    /**
     * Reads the int with the low byte as the first octet, which matches how Android packs these
     * addresses. For example, 0x0101A8C0 becomes 192.168.1.1.
     */
    public String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    public int getNetworkId() {
        refreshInfo();
        // Returns 0 when wifiInfo is null. Otherwise it returns the platform value, which is -1
        // when no network is associated.
        return wifiInfo == null ? 0 : wifiInfo.getNetworkId();
    }

    public void disconnect() {
        wifiManager.disconnect();
    }

    public boolean disableNetwork(int networkId) {
        return wifiManager.disableNetwork(networkId);
    }

    public boolean enableNetwork(int networkId) {
        // The true flag also asks the system to try to connect to this network.
        return wifiManager.enableNetwork(networkId, true);
    }

    public boolean hasConfiguredNetwork(int networkId) {
        // Only non-negative ids are looked up. A null or empty configured list yields false.
        if (wifiManager != null && networkId >= 0) {
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (configs != null && configs.size() > 0) {
                for (WifiConfiguration config : configs) {
                    if (config.networkId == networkId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //根据Wifi的Id,获取保存的SSID
    public String getSsidByNetworkId(int networkId) {
        if (wifiManager != null && networkId >= 0) {
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (configs != null && configs.size() > 0) {
                for (WifiConfiguration config : configs) {
                    if (config.networkId == networkId) {
                        // Returns the SSID as saved in the configuration, so a plain name keeps
                        // its surrounding quotes, unlike getSsid.
                        return config.SSID;
                    }
                }
            }
        }
        return null;
    }

    public String getGatewayAddress() {
        if (wifiManager != null) {
            DhcpInfo info = wifiManager.getDhcpInfo();

            if (info != null) {
                int ip = info.gateway;

                return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                        (ip & 0xff), (ip >> 8 & 0xff),
                        (ip >> 16 & 0xff), (ip >> 24 & 0xff));
            }
        }

        return null;
    }

    /**
     * Returns null when the IP is 0, which is what the platform reports when there is no address.
     * isWifiReady and hasNoIp depend on that null.
     */
    public String getIpAddress() {
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                int ip = info.getIpAddress();
                if (ip != 0) {
                    return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                            (ip & 0xff), (ip >> 8 & 0xff),
                            (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                }
            }
        }

        return null;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * 判断WiFi是否当前正在使用中. 使用ConnectManager的方式
     */
    public boolean isWifiActive() {
        if (connectivityManager != null) {
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            return activeInfo != null && ConnectivityManager.TYPE_WIFI == activeInfo.getType();
        }
        return false;
    }

    /**
     * Ready means the adapter is on and holds a nonzero IP; WiFiStateMonitor's poll thread
     * compares this value between cycles.
     */
    public boolean isWifiReady() {
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                return getIpAddress() != null;
            } else {
                Log.d("WiFiUtils", "Wi-Fi not enabled");
            }
        } else {
            Log.d("WiFiUtils", "No WifiManager");
        }
        return false;
    }

    public boolean isConnected() {
        refreshInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isConnecting() {
        refreshInfo();
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTING;
    }

    /**
     * The phone's address on the current Wi-Fi, as DHCP gave it.
     */
    public String getAppId() {
        refreshInfo();
        return dhcpInfo == null ? null : intToIp(dhcpInfo.ipAddress);
    }

    public boolean hasNoIp() {
        refreshInfo();
        // Flags a missing IP only after the supplicant reports COMPLETED. While associating or
        // when disconnected it returns false.
        if (SupplicantState.COMPLETED == wifiInfo.getSupplicantState()) {
            return TextUtils.isEmpty(getIpAddress());
        }
        return false;
    }

    /**
     * Logs the reason to the connect log and runs the continuation synchronously on the caller's
     * thread.
     */
    public final void skipLock(Runnable checkController, String reason) {
        Log.d("WiFiUtils", "skipLock:" + reason);
        DrHelper.addConnectLog("Skip bind WiFi:" + reason);
        checkController.run();
    }

    /**
     * 当存在多个网络连接且WiFi不是当前活动网络时, 通过NetworkCallback将当前进程绑定到WiFi上;
     * 否则直接执行checkController.
     */
    public synchronized void bindWifiIfNeeded(Runnable checkController) {
        // Checks in order: binding disabled, Wi-Fi already the default, more than one network
        // present. Any exception also ends in skipLock, so the continuation runs on every path
        // except a successful registration, where BindNetworkCallback runs it.
        try {
            if (!isBindEnabled()) {
                Log.d("WiFiUtils", "Skip bindWifi");
                skipLock(checkController, "Normal Connect");
                return;
            }

            if (isWifiActive()) {
                skipLock(checkController, "WiFi is Active");
                return;
            }
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks != null) {
                Log.d("WiFiUtils", "lockWiFiNetworkIfNeeded: networks count:" + networks.length);
                // With only one network there is nothing to choose between. Wi-Fi plus cellular
                // gives a count of 2 and starts a bind.
                if (networks.length > 1) {
                    DrHelper.addConnectLog(AppContext.get().getString(StringRes.bind_wifi_log) + "Start Bind WiFi");
                    lockWifiNetwork(checkController);
                } else {
                    skipLock(checkController, "Single network");
                }
            } else {
                Log.d("WiFiUtils", "lockWiFiNetworkIfNeeded: networks is NULL");
                skipLock(checkController, "No network");
            }
        } catch (Exception e) {
            e.printStackTrace();
            skipLock(checkController, "Exception:" + e.getMessage());
        }
    }

    /**
     * The callback currently registered by lockWifiNetwork; null after unlockWifiNetwork.
     */
    public BindNetworkCallback networkCallback;

    public void unbindWifiNetwork(String reason) {
        Log.d("WiFiUtils", "unBindWifiNetwork:" + reason);
        DrHelper.addConnectLog(AppContext.get().getString(StringRes.unbind_wifi_log) + reason);
        // Passing null clears any process-wide network binding.
        bindProcessToNetwork(null);
    }

    public void unlockWifiNetwork(String reason) {
        Log.d("WiFiUtils", "unLockWiFiNetwork:" + reason);
        try {
            if (networkCallback != null) {
                // markGone is set before the callback is unregistered, so a callback still
                // retrying in onAvailable stops and skips its Runnable. Failures during
                // unregistering are ignored.
                networkCallback.markGone();
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception pe) {
        }
        networkCallback = null;
    }

    public synchronized void lockWifiNetwork(Runnable checkController) {
        // Retires any previous callback and clears any binding first, so a stale callback cannot
        // run its Runnable or bind after this one.
        unlockWifiNetwork("init");
        unbindWifiNetwork("init");
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // The request matches any Wi-Fi transport. registerNetworkCallback only observes networks
        // and does not bring one up, and onAvailable also fires for a matching network that is
        // already connected.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest wifiRequest = builder.build();
        networkCallback = new BindNetworkCallback(checkController);
        connectivityManager.registerNetworkCallback(wifiRequest, networkCallback);
    }

    /**
     * One-shot binder: gone turns true once it is unregistered, and every later step checks gone
     * before acting.
     */
    public class BindNetworkCallback extends ConnectivityManager.NetworkCallback {

        /**
         * Set to null after the first run, so a later onAvailable does not run the continuation
         * again.
         */
        public Runnable callback;
        public boolean active;
        public boolean gone; //回调已被注销
        public BindNetworkCallback(Runnable callback) {
            this.active = true;
            this.gone = false;
            this.callback = callback;
        }

        public void markGone() {
            this.gone = true;
        }

        public boolean bindWithRetry() {
            Log.d("WiFiUtils", "bindWifiNetworkWithDelay start");
            boolean rs = false;
            // Makes up to 30 attempts about 100 ms apart, roughly 3 seconds in total. gone is
            // checked before each attempt, so an unlock ends the loop early.
            for (int i = 0; i < 30; i++) {
                if (gone) {
                    Log.d("WiFiUtils", "bindWifiNetworkWithDelay stop: Gone");
                    return rs;
                }
                Log.d("WiFiUtils", "bindWifiNetworkWithDelay next loop:" + i);

                rs = bindWifiNetwork();

                if (rs) {
                    Log.d("WiFiUtils", "bindWifiNetworkWithDelay stop: Bind true");
                    return true;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("WiFiUtils", "bindWifiNetworkWithDelay stop: Bind " + rs);
            return rs;
        }

        @Override
        public void onAvailable(Network network) {
            Log.d("WiFiUtils", "networkCallback:onAvailable:" + network + ", gone:" + gone);

            // The retries block the ConnectivityManager callback thread until binding succeeds,
            // the attempts run out, or gone is set.
            boolean rs = bindWithRetry();
            if (gone) {
                Log.d("WiFiUtils", "onAvailable, but it's GONE!");
            } else {
                DrHelper.addConnectLog(AppContext.get().getString(StringRes.bind_wifi_log) + rs);
                // On failure the callback unregisters itself, but the Runnable still runs, so the
                // caller continues without a binding.
                if (!rs) {
                    unlockWifiNetwork("Bind Failed!");
                }
                if (callback != null) {
                    callback.run();
                    callback = null;
                }
            }
        }

        @Override
        public void onLost(Network network) {
            Log.d("WiFiUtils", "initNetworkCallback:networkCallback:onLost:" + network + ", gone:" + gone);
            // Only clears the process binding. The callback stays registered, so a later
            // onAvailable binds again without running the Runnable a second time.
            if (!gone) {
                unbindWifiNetwork("onLost");
            }
        }
    }

    public static WifiNetworkSpecifier.Builder createSpecifierBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }

    //唤起设备连接Wifi
    public void connectWpa2Network(String ssid, String pwd) {
        WifiNetworkSpecifier specifier;
        WifiNetworkSpecifier.Builder builder = createSpecifierBuilder();
        specifier = builder.setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                .setWpa2Passphrase(pwd)
                .build();
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        // Uses a ConnectivityManager obtained from Utils.getApp(), not the field; the callback
        // below binds through this instance.
        ConnectivityManager connectivityManager = (ConnectivityManager) com.blankj.utilcode.util.Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                com.blankj.utilcode.util.ToastUtils.showShort("WIFI connect success!");
                connectivityManager.bindProcessToNetwork(network);
                SpUtils spUtil = SpUtils.get(DRApplication.code());
                spUtil.putString("wifi_ssid", ssid);
                spUtil.putString("wifi_psw", pwd);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                com.blankj.utilcode.util.ToastUtils.showShort("WIFI connect fail!");
                SpUtils spUtil = SpUtils.get(DRApplication.code());
                spUtil.putString("wifi_ssid", "");
                spUtil.putString("wifi_psw", "");
            }
        });
    }


    /**
     * Uses bindProcessToNetwork on API 23 and above and setProcessDefaultNetwork below that. null
     * clears the binding, and any exception is turned into false.
     */
    public final boolean bindProcessToNetwork(Network network) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return connectivityManager.bindProcessToNetwork(network);
            } else {
                return ConnectivityManager.setProcessDefaultNetwork(network);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Binds to the first network whose legacy type is Wi-Fi, in getAllNetworks order, and returns
     * that result without trying the others. Returns false when no network is Wi-Fi or a call
     * throws, for example when getNetworkInfo returns null for a network that just disappeared.
     */
    public boolean bindWifiNetwork() {
        try {
            for (Network network : connectivityManager.getAllNetworks()) {
                if (connectivityManager.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                    boolean rs = bindProcessToNetwork(network);
                    Log.d("WiFiUtils", "bindNetwork:" + network + ", rs:" + rs);
                    return rs;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
