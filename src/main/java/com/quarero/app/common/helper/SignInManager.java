/*
 * Signs this device in by posting a JSON profile once a mobile or Wi‑Fi connection is reported.
 * init creates the single instance and registers it with NetworkStateReceiver, whose update
 * callback calls trySigin4All and then getProfileV3. getProfileV3 builds the profile, adding a
 * nested device block only when preferences record a connected device for the current appID, and
 * hands the text to doSignIn for an asynchronous POST. Any response unregisters the listener,
 * while failures keep it registered until retryCount has run down to zero.
 */
package com.quarero.app.common.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import com.quarero.app.common.connect.NetworkStateReceiver;

import utils.DeviceUtils;
import utils.HttpUtils;
import app.media.SpUtils;

/**
 * Acts as a network listener so that connectivity changes, not callers, trigger each sign-in
 * attempt.
 */
public class SignInManager implements NetworkStateReceiver.StateListener {
    /**
     * Default endpoint, used only when the system property dr.signin.url is not set (see
     * doSignIn).
     */
    private static final String URL_FOR_GET_PROFILE_V3 = "http://mg2.vendor.example/api/sc/mg/getProfileV3";

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");

    /**
     * These three codes are concatenated into the identification code by getIdentifyCode.
     */
    public static final String SOLUTIONPLATFORM = "00";
    public static final String PRODUCTTYPE_DRPLUGIN = "R";//plugin
    public static final String SOFTWARETYPE_PLUGIN = "M";


    /**
     * Replaced on every init call, so at most one instance is registered with NetworkStateReceiver
     * at a time.
     */
    private static SignInManager signInManager;
    private Context mContext;
    private Gson mGson = new Gson();
    /**
     * Lowered once per attempt, and failures stop listening only at zero or below; starting from
     * 5, the first four failed attempts leave the listener registered and the fifth (count 0)
     * unregisters it.
     */
    private int retryCount = 5;

    private SignInManager(Context context) {
        mContext = context;
    }


    /**
     * Unregisters any previous instance before creating the new one, so a stale instance never
     * keeps receiving network events.
     */
    public static synchronized void init(Context context) {
        if (signInManager != null) {
            NetworkStateReceiver.getInstance().unregister(signInManager);
            signInManager = null;
        }

        signInManager = new SignInManager(context);
        NetworkStateReceiver.getInstance().register(signInManager);
    }

    public static synchronized void unInit() {
        if (signInManager != null) {
            NetworkStateReceiver.getInstance().unregister(signInManager);
        }
        signInManager = null;
    }

    /**
     * Only stops network callbacks for this instance; the static signInManager field is left as
     * is.
     */
    private void lazyRelease() {
        NetworkStateReceiver.getInstance().unregister(this);
    }

    /**
     * The count is lowered before the request so the failure paths compare against the updated
     * value.
     */
    private void trySigin4All() {
        retryCount--;
        getProfileV3();
    }


    private void getProfileV3() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("apkVersion", "1.1.25082115");
            jsonObject.put("cid", "");
            jsonObject.put("deviceModuleType", Build.MODEL);
            jsonObject.put("deviceOsType", "ANDROID");
            jsonObject.put("deviceOsVersion", Build.VERSION.RELEASE);
            jsonObject.put("deviceSeriesNo", DeviceUtils.getSeriesNo(mContext));
            jsonObject.put("deviceType", "MOBILE");
            jsonObject.put("moduleInfo", "");
            jsonObject.put("packageName", "com.quarero.dr.mstar.csj.en");
            jsonObject.put("userName", "");

            jsonObject.put("icChip", DRApplication.icChip());
            jsonObject.put("solutionProvider", DRApplication.solution());
            jsonObject.put("manufacturer", DRApplication.manufacturer());


            // Always added to the payload, as an empty object when no connected device is recorded
            // for DrHelper's appID under SP_CONNECTED_DR.
            JSONObject connectedDevice = new JSONObject();
            boolean connectedDr = SpUtils.get("SP_CONNECTED_DR").getBoolean(DrHelper.get().appID(), false);
            if (connectedDr) {
                connectedDevice.put("apkVersion", "1.1.25082115");
                connectedDevice.put("cid", "");
                connectedDevice.put("dealer", "");
                connectedDevice.put("dealerCityName", "");
                connectedDevice.put("dealerContactNo", "");
                connectedDevice.put("dealerMaintenanceNo", "");
                connectedDevice.put("dealerProvinceName", "");
                connectedDevice.put("deviceModuleType", "");
                connectedDevice.put("deviceOsType", "LINUX");
                connectedDevice.put("deviceOsVersion", "");
                connectedDevice.put("deviceSeriesNo", DeviceUtils.getSeriesNoDr(mContext));
                connectedDevice.put("deviceType", "TACHOGRAPH");
                connectedDevice.put("firmwareVersion", "");
                connectedDevice.put("icChip", DRApplication.icChip());
                connectedDevice.put("icChipModuleType", "");
                // Built from the same chip, solution and manufacturer values as the fields around
                // it.
                connectedDevice.put("identificationCode", getIdentifyCode());
                connectedDevice.put("imsi", "");
                connectedDevice.put("manufacturer", DRApplication.manufacturer());
                connectedDevice.put("phoneNumber", "");

                connectedDevice.put("solutionProvider", DRApplication.solution());
                connectedDevice.put("userName", "");
            }
            jsonObject.put("connectedDevice", connectedDevice);

            doSignIn(jsonObject.toString());

        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building the JSON counts against the retry budget the same way a
            // network failure does.
            if (retryCount <= 0) {
                lazyRelease();
            }
        }
    }

    /**
     * Sends asynchronously through HttpUtils.enqueue, so getProfileV3 returns before any result
     * arrives.
     */
    private void doSignIn(String jsonString) {
        final RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonString);

        // The dr.signin.url system property, when set, takes precedence over the built-in
        // endpoint.
        final Request request = new Request.Builder()
                .url(System.getProperty("dr.signin.url", SignInManager.URL_FOR_GET_PROFILE_V3))
                .post(body)
                .build();

        HttpUtils.enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Below zero is also accepted, because further connectivity events keep lowering
                // the count.
                if (retryCount <= 0) {
                    lazyRelease();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls onResponse for any HTTP status, so an error response is only logged
                // and still counts as done.
                String loginresult = response.body().string();
                Log.d("SignInManager", "doSignIn:" + loginresult);

                lazyRelease();
            }
        });
    }


    @Override
    public void update(int type) {
        // Connection types other than mobile and Wi‑Fi are ignored and do not use up a retry.
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIFI:
                trySigin4All();
                break;
        }
    }


    /**
     * Concatenates the codes in a fixed order: software type, product type, "L00", chip, solution,
     * platform "00", manufacturer, version; for example chip "A", solution "B" and manufacturer
     * "C" give "MRL00AB00C" followed by the version string.
     */
    public String getIdentifyCode() {
        StringBuffer code = new StringBuffer();
        String productType = PRODUCTTYPE_DRPLUGIN;//R
        String softwareType = SOFTWARETYPE_PLUGIN;//M

        code.append(softwareType);//软件类型

        code.append(productType);//产品类型

        code.append("L00");//液晶屏 L

        code.append(DRApplication.icChip());//芯片型号

        // 方案Id
        code.append(DRApplication.solution());

        // 方案平台
        code.append(SOLUTIONPLATFORM);//拼接当前平台类型'00'

        // 厂商id
        code.append(DRApplication.manufacturer());//拼接厂商信息

        // Version
        code.append("1.1.25082115");

        return code.toString();
    }


    /**
     * Wraps a list of PluginInfo entries under the field name plugDtoList.
     */
    public static class PluginList {
        public List<PluginInfo> plugDtoList;
    }

    public static class PluginInfo {
        public String deviceSeriesNo;
        public String icChip;
        public String solutionProvider;
        public String pluginType, pluginVersion, manufacturer;
    }

    public static class TachographInfo {
        public String dealer, firmwareVersion, firmwareModel;
        public String deviceSeriesNo;
        public String icChip, solutionProvider, manufacturer;
        public String apkVersion;
        public String imsi;
        public String latitude, longitude;
        public String imei;
        public String osType;
        public String tag;
    }
}
