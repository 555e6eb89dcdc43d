/*
 * Lists nearby Wi-Fi networks and lets the user join, forget, disable or disconnect them, then
 * opens a connecting screen and, once DrHelper reports a connection, the play screen. Scan results
 * arrive by broadcast and are rebuilt into XScanResult rows on a background UpdateResultThread,
 * which keeps one entry per SSID, sorts the rows and posts them to the WifiAdapter through handler
 * on the main thread. Connection-state broadcasts update the status of the matching row in place
 * through changeState and refreshXScanResults. On Android Q and later, an SSID and password kept
 * in PluginPreferences are preferred over the system's saved-network handling. The net-bridge
 * switch is persisted in a SharedPreferences file named after the app ID.
 */
package com.quarero.app.common.connect;

import prefs.PluginPreferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.common.helper.BaseActivity;
import com.quarero.app.common.helper.DRApplication;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.play.PlayActivity;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;
import res.StyleRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import analytics.Analytics;
import events.AnalyticsEvent;
import dialog.MessageDialog;
import app.media.DateTimeUtils;
import app.media.WiFiUtils;

/**
 * Registered as the list's item-click listener, so row taps arrive in onItemClick. Broadcast,
 * click and dialog handlers all use fields that onCreate assigns only after its early-exit checks.
 */
public class ConnectAdvanceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

  /**
   * Request code passed to ConnectingActivity and matched in onActivityResult.
   */
  private static final int REQUEST_CONNECTING = 1;

  /**
   * Key of the net-bridge switch value inside the per-app preferences file.
   */
  private final static String ENABLE_NET_BRIDGE = "enable_net_bridge";
  private WifiAdapter adapter;
  private ListView mListView;
  private TextView mMsgView;
  private SwipeRefreshLayout mSwipe;
  private WifiManager mWifiManager;
  private LocationManager mLocationManager;
  /**
   * True between onResume and onPause; showMsgView toasts only while it is true, so broadcasts
   * handled in the background change the message view silently.
   */
  private boolean foreground;
  /**
   * Set when a supplicant broadcast carries ERROR_AUTHENTICATING, cleared by the next supplicant
   * broadcast or by forget, disable and disconnect actions. changeState reads it to tell an
   * authentication failure from any other failure.
   */
  private boolean mAuthenticatingError = false;
  /**
   * Set by startScan and cleared by UpdateResultThread; clickRefresh refuses a new scan with a
   * toast while it is set.
   */
  private boolean mIsScanning;
  private BroadcastReceiver wifiStateReceiver;
  private BroadcastReceiver wifiScanReceiver;
  private BroadcastReceiver wifiConnectingReceiver;
  private SharedPreferences preferences;

  /**
   * Created on the main thread in onCreate, so runnables posted from UpdateResultThread touch
   * views on the UI thread.
   */
  private Handler handler;

  /**
   * 更新wifi列表线程
   */
  private UpdateResultThread updateResultThread;

  /**
   * Mirrors the ENABLE_NET_BRIDGE preference; toggling it writes the new value straight away.
   */
  private SwitchCompat enableNetBridgeBtn;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutRes.activity_connect_advance);

    TextView underlinedText = findViewById(IdRes.underlined_text);
    underlinedText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

    // The file name includes the app ID, so each app ID keeps its own switch value.
    preferences = getSharedPreferences("net_bridge_" + DrHelper.get().appID(), MODE_PRIVATE);
    enableNetBridgeBtn = findViewById(IdRes.switch_net_bridge);
    // With nothing stored yet, getNetBridgeValue falls back to DrHelper's enableNetBridge, so the
    // switch starts on only where the feature is offered.
    enableNetBridgeBtn.setChecked(getNetBridgeValue());
    enableNetBridgeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setNetBridgeValue(isChecked);
      }
    });

    // 隐藏网络桥接
    if (!DrHelper.get().enableNetBridge()) {
      findViewById(IdRes.layout_net_bridge).setVisibility(View.GONE);
      // Forcing the stored value to false stops a true saved earlier from staying in effect while
      // the section is hidden.
      setNetBridgeValue(false);
    }

    // Both branches leave before the handler, views, manager and receivers are set up, so nothing
    // below runs for an activity that finishes here.
    if (DrHelper.get().isConnected()) {
      toPlayActivity();
      return;
    } else if (DrHelper.get().isDisconnecting()) {
      ToastUtils.showShort(StringRes.disconnecting);
      finish();
      return;
    }

    handler = new Handler();
    mSwipe = findViewById(IdRes.wifi_swipe);
    mListView = findViewById(IdRes.wifi_list);
    mMsgView = findViewById(IdRes.wifi_msg);
    mListView.setOnItemClickListener(this);
    adapter = new WifiAdapter(this);
    mListView.setAdapter(adapter);
    // Taken from the application context, so the manager is not bound to this activity instance.
    mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    // Every scan-results broadcast triggers a full rebuild of the list through updateResult.
    wifiScanReceiver =
        new BroadcastReceiver() {

          @Override
          public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
              updateResult();
            }
          }
        };
    // Reacts to the radio being switched on or off, whether by enableWifi or by the user
    // elsewhere.
    wifiStateReceiver =
        new BroadcastReceiver() {

          @Override
          public void onReceive(Context context, Intent intent) {
            int wifiState =
                intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            switch (wifiState) {
              case WifiManager.WIFI_STATE_ENABLING:
                break;
              case WifiManager.WIFI_STATE_ENABLED:
                // When the radio comes on the message is replaced by the spinner, and a scan
                // starts only if location is on; otherwise isLocationOn has already shown the
                // location message.
                hideMsgView();
                showRefresh();
                if (isLocationOn()) {
                  startScan();
                }
                break;
              case WifiManager.WIFI_STATE_DISABLING:
              case WifiManager.WIFI_STATE_DISABLED:
                // The list is emptied so networks from before the radio went off are not shown as
                // reachable.
                adapter.clear();
                showMsgView(getString(StringRes.wifi_disabled));
                break;
              default:
                break;
            }
          }
        };
    // Feeds connection progress into changeState, which marks the row of the network currently
    // connecting or connected.
    wifiConnectingReceiver =
        new BroadcastReceiver() {

          @Override
          public void onReceive(Context context, Intent intent) {
            NetworkInfo info;
            String action = intent.getAction();
            switch (action) {
              case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                DetailedState state = info.getDetailedState();
                changeState(state);
                break;
              case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                SupplicantState supl_state =
                    intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // Maps the supplicant state onto the same DetailedState values used by
                // network-state broadcasts, so changeState handles both kinds of broadcast alike.
                DetailedState detailedState = WifiInfo.getDetailedStateOf(supl_state);
                int supl_error =
                    intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                // An authentication error overrides the supplicant state and is reported as FAILED
                // with the flag set, so the row reads as an authentication error rather than a
                // generic connect failure.
                if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
                  mAuthenticatingError = true;
                  changeState(DetailedState.FAILED);
                } else {
                  mAuthenticatingError = false;
                  changeState(detailedState);
                }
                break;
              default:
                break;
            }
          }
        };
    // Registered once here and unregistered in onDestroy, so broadcasts keep arriving while the
    // activity is paused.
    registerReceiver();
    // Unlike clickRefresh, a pull-to-refresh does not check mIsScanning and always asks for
    // another scan.
    mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

      @Override
      public void onRefresh() {
        if (enableWifi()) {
          if (isLocationOn()) {
            startScan();
          }
        }
      }
    });
    // updateResult first shows whatever results the system already holds; startScan then requests
    // fresh ones, whose broadcast runs updateResult a second time.
    if (enableWifi()) {
      if (isLocationOn()) {
        updateResult();
        startScan();
      }
    }
    DrHelper.setAdvanceConnect(true);

    // 连接指定的wifi
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      String code = DRApplication.code();
      PluginPreferences SP = PluginPreferences.of(code);
      String savedSsid = SP.getString("wifi_ssid");
      if (!TextUtils.isEmpty(savedSsid)) {
        WiFiUtils.getInstance().connectWpa2Network(savedSsid, SP.getString("wifi_psw"));
      }
    }
  }

  private boolean getNetBridgeValue() {
    // Defaults to DrHelper's enableNetBridge when the key has never been written.
    return preferences.getBoolean(ENABLE_NET_BRIDGE, DrHelper.get().enableNetBridge());
  }

  private void setNetBridgeValue(boolean enable) {
    // apply writes asynchronously, so a read right after the write in the same process still sees
    // the new value through the SharedPreferences cache.
    preferences
        .edit()
        .putBoolean(ENABLE_NET_BRIDGE, enable)
        .apply();
  }

  public void clickBack(View view) {
    finish();
  }

  public void clickWifiSettings(View view) {
    openSystemWifiSetting();
  }

  /**
   * A tap during a scan only toasts; otherwise Wi-Fi is switched on if needed and a scan starts
   * once location is confirmed.
   */
  public void clickRefresh(View view) {
    if (mIsScanning) {
      toast(StringRes.scanning);
      return;
    }
    if (enableWifi()) {
      if (isLocationOn()) {
        startScan();
      }
    }
  }

  public void clickSystemWifi(View view) {
    openSystemWifiSetting();
  }

  /**
   * Tapping the message view retries; if Wi-Fi or location is still off, the checks simply refresh
   * the message.
   */
  public void clickMsg(View view) {
    if (enableWifi() && isLocationOn()) {
      startScan();
    }
  }

  /**
   * Not cancelable, so the dialog closes only through its OK button.
   */
  public void clickNetBridgeDes(View view) {
    Dialog dialog = new MessageDialog.MessageDialogBuilder(this)
        .setMessage(StringRes.net_bridge_message)
        .setTitle(StringRes.net_bridge_title)
        .setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create();
    dialog.setCancelable(false);
    dialog.show();
  }

  public void clickHelp(View view) {
    Dialog dialog = new MessageDialog.MessageDialogBuilder(this)
        .setMessage(StringRes.help_message)
        .setTitle(StringRes.help_title)
        .setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create();
    dialog.setCancelable(false);
    dialog.show();
  }

  /**
   * Routing example: on Q and later, a CONNECTED row whose SSID equals the stored wifi_ssid opens
   * the forget dialog; a non-connected row with that SSID is joined with the stored password; any
   * other non-connected row goes to doConnect. Below Q the system's saved flag decides between the
   * saved, connected and connect paths.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    XScanResult xScanResult = adapter.getItem(position);
    if (xScanResult == null) {
      return;
    }
    LogUtils.i("WIFI_saved:" + xScanResult.saved + " WIFI_status:" + xScanResult.status);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      String code = DRApplication.code();
      LogUtils.i("当前插件:" + code);
      PluginPreferences SP = PluginPreferences.of(code);
      String ssid = SP.getString("wifi_ssid");
      // A connected row whose SSID differs from the stored one falls through both checks and the
      // tap does nothing.
      if (xScanResult.status == XScanResult.CONNECTED) {
        if (!TextUtils.isEmpty(ssid) && TextUtils.equals(xScanResult.result.SSID, ssid)) {
          showForgetDialog(xScanResult);
        }
      }
      else {
        if (!TextUtils.isEmpty(ssid) && TextUtils.equals(xScanResult.result.SSID, ssid)) {
          String psw = SP.getString("wifi_psw");
          WiFiUtils.getInstance().connectWpa2Network(ssid, psw);
        } else {
          doConnect(xScanResult);
        }
      }
    } else {
      if (xScanResult.saved) {
        if (xScanResult.status != XScanResult.CONNECTED) {
          showSavedDialog(xScanResult);
        } else {
          showConnectedDialog(xScanResult);
        }
      } else {
        doConnect(xScanResult);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful ConnectingActivity result counts, and only when DrHelper still reports a
    // connection at that moment.
    if (requestCode == REQUEST_CONNECTING
        && resultCode == Activity.RESULT_OK) {
      if (DrHelper.get().isConnected()) {
        toPlayActivity();
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The helper checks each receiver for null, which covers an activity that left onCreate before
    // registering them.
    unregisterReceiver();
  }

  /**
   * A scan starts on every resume, after the same Wi-Fi and location checks the click handlers
   * make.
   */
  @Override
  public void onResume() {
    foreground = true;
    if (enableWifi() && isLocationOn()) {
      startScan();
    }
    super.onResume();
  }

  @Override
  public void onPause() {
    // Cleared before super.onPause so messages raised during pausing no longer toast.
    foreground = false;
    super.onPause();
  }

  /**
   * Returns true when Wi-Fi is already on or the request to turn it on is accepted; the radio may
   * still be starting, in which case the state receiver's ENABLED case starts the scan. A false
   * result or an exception falls through to the disabled message.
   */
  private boolean enableWifi() {
    try {
      if (mWifiManager.isWifiEnabled()) {
        return true;
      }
      else if (mWifiManager.setWifiEnabled(true)) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    showMsgView(getString(StringRes.wifi_disabled));
    return false;
  }

  private boolean isLocationOn() {
    // Below M, or when no LocationManager was obtained, location counts as on; from M on it counts
    // as off only when both the network and GPS providers are disabled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // gps未开启的状态
      if (mLocationManager != null
          && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
          && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        showMsgView(getString(StringRes.location_off));
        return false;
      }
    }
    return true;
  }

  private void openSystemWifiSetting() {
    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
    // NEW_TASK starts the settings screen in its own task, outside this activity's back stack.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * Results come back by broadcast, not from this call; the spinner and mIsScanning stay set until
   * UpdateResultThread posts the rebuilt list.
   */
  private void startScan() {
    hideMsgView();
    showRefresh();
    mIsScanning = true;
    mWifiManager.startScan();
  }

  /**
   * Decision path: Wi-Fi off gives a toast; connected goes to ConnectingActivity, on Q and later
   * directly and below Q only after Connector.checkPermission passes; connecting just toasts;
   * neither connected nor connecting tries ConnectingActivity only when DrHelper has a saved
   * network.
   */
  public void clickConnect(View view) {
    // Repeated taps within DateTimeUtils' double-click window are ignored, so ConnectingActivity
    // is not started twice.
    if (DateTimeUtils.isDoubleClick()) {
      return;
    }
    Analytics.track(AnalyticsEvent.WIFI_TACHOGRAPH_LINK);
    if (WiFiUtils.getInstance().isWifiEnabled()) {
      if (WiFiUtils.getInstance().isConnected()) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          toConnecting();
        }
        else {
          String ssid = WiFiUtils.getInstance().getSsid();
          String bssid = WiFiUtils.getInstance().getBssid();
          if (Connector.checkPermission(mWifiManager, ssid, bssid)) {
            toConnecting();
          }
          else {
            // When the permission check on the current SSID and BSSID fails, the user chooses
            // between connecting anyway and opening system settings.
            showForceConnect(ssid);
          }
        }
      } else if (WiFiUtils.getInstance().isConnecting()) {
        // 正在连接中
        ToastUtils.showShort(StringRes.device_connecting);
      } else {
        if (DrHelper.hasSavedNetwork()) {
          ToastUtils.showShort(StringRes.try_saved_network);
          toConnecting();
        }
        else {
          ToastUtils.showShort(StringRes.device_not_connected);
        }
      }
    } else {
      ToastUtils.showShort(StringRes.wifi_unavailable);
    }
  }

  /**
   * Cancelable and dismissed by outside touches, so leaving it starts nothing.
   */
  private void showForceConnect(String ssid) {
    Dialog dialog = new MessageDialog.MessageDialogBuilder(this)
        .setMessage(getString(StringRes.ssid_message, ssid))
        .setTitle(getString(StringRes.force_connect_title))
        .setPositiveButton(StringRes.continue_connect, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            toConnecting();
          }
        })
        .setNegativeButton(StringRes.go_settings, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            openSystemWifiSetting();
          }
        })
        .create();
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Open networks connect at once; WEP and PSK ask for a password first; any other security value,
   * such as EAP, is sent to system settings.
   */
  private void doConnect(final XScanResult xScanResult) {
    ScanResult result = xScanResult.result;
    int security = xScanResult.security;
    switch (security) {
      case Connector.SECURITY_NONE:
        // Status is set before the attempt so the row can show connecting at its next redraw.
        xScanResult.status = XScanResult.CONNECTING;
        if (Connector.connectWifi(mWifiManager, result, null)) {
          toast(StringRes.connect_started);
        } else {
          toast(StringRes.connect_failed);
          showForgetFailed(result.SSID);
        }
        break;
      case Connector.SECURITY_WEP:
      case Connector.SECURITY_PSK:
        // The same string is used as the field hint and as the notice for an empty password.
        showPwdInputDialog(result.SSID, getString(StringRes.input_password), getString(StringRes.input_password), new TextInputCallback() {
          @Override
          public void onConfirm(String input) {
            xScanResult.status = XScanResult.CONNECTING;
            // On Q and later the password goes to WiFiUtils' WPA2 path even for WEP networks;
            // older versions go through Connector with the scan result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              WiFiUtils.getInstance().connectWpa2Network(result.SSID, input);
            }
            else {
              if (Connector.connectWifi(mWifiManager, result, input)) {
                toast(StringRes.connect_started);
              } else {
                toast(StringRes.connect_failed);
                showForgetFailed(result.SSID);
              }
            }
            // The rebuild replaces every row with new XScanResult objects, so the CONNECTING
            // status set above lasts only until then; afterwards it comes from WiFiUtils or later
            // broadcasts.
            updateResult();
          }
        });
        break;
      default:
        toast(StringRes.security_unsupported);
        openSystemWifiSetting();
    }
  }

  /**
   * Shared by every failed connect, remove or disable action; the user can only acknowledge or go
   * to system settings.
   */
  private void showForgetFailed(String ssid) {
    Dialog dialog = new MessageDialog.MessageDialogBuilder(this)
        .setMessage(getString(StringRes.ssid_message, ssid))
        .setTitle(StringRes.forget_failed_title)
        .setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .setNegativeButton(StringRes.go_settings, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            openSystemWifiSetting();
          }
        })
        .create();
    dialog.setCancelable(false);
    dialog.show();
  }

  /**
   * Validation example: with a non-empty emptyNotice an empty input toasts that notice and keeps
   * the dialog open; "abc" toasts password_too_short; "12345678" dismisses and calls onConfirm.
   * With an empty emptyNotice, empty input fails the 8-character length check instead.
   */
  private void showPwdInputDialog(String ssid, String hint, final String emptyNotice, final TextInputCallback callback) {
    final Dialog dialog = new Dialog(this, StyleRes.dialog_style);
    dialog.setContentView(LayoutRes.dialog_wifi_password);
    TextView ssidTextView = dialog.findViewById(IdRes.dialog_ssid);
    ssidTextView.setText(ssid);
    final EditText pwdView = dialog.findViewById(IdRes.dialog_password);
    if (!TextUtils.isEmpty(hint)) {
      pwdView.setHint(hint);
    }
    TextView cancelTextView = dialog.findViewById(IdRes.btn_left);
    TextView confirmTextView = dialog.findViewById(IdRes.btn_right);
    cancelTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        // The typed text is passed to onCancel as well; the base TextInputCallback ignores it.
        callback.onCancel(pwdView.getText().toString());
      }
    });
    confirmTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String input = pwdView.getText().toString();
        if (!TextUtils.isEmpty(emptyNotice) && TextUtils.isEmpty(input)) {
          toast(emptyNotice);
        } else if (input.length() < 8) {
          toast(StringRes.password_too_short);
        } else {
          dialog.dismiss();
          callback.onConfirm(input);
        }
      }
    });
    dialog.show();

    // 立即弹出键盘
    Window window = dialog.getWindow();
    if (window != null) {
      // Clearing ALT_FOCUSABLE_IM lets the password field in this dialog take input-method focus,
      // which the visible soft-input state then uses.
      window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
  }

  /**
   * Left forgets the network through Connector.removeWifi, center disables it, right reconnects
   * without a password; failures open showForgetFailed.
   */
  private void showSavedDialog(final XScanResult xScanResult) {
    final Dialog dialog = new Dialog(this, StyleRes.dialog_style);
    dialog.setContentView(LayoutRes.dialog_wifi_saved);
    TextView ssidTextView = dialog.findViewById(IdRes.dialog_ssid);
    ssidTextView.setText(xScanResult.result.SSID);
    TextView titleTextView = dialog.findViewById(IdRes.dialog_title);
    TextView signalTextView = dialog.findViewById(IdRes.dialog_signal);
    TextView securityTextView = dialog.findViewById(IdRes.dialog_security);
    titleTextView.setText(StringRes.saved_title);
    signalTextView.setText(getString(StringRes.signal_format, xScanResult.signalStr));
    securityTextView.setText(getString(StringRes.security_format, xScanResult.securityStr));
    TextView leftTextView = dialog.findViewById(IdRes.btn_left);
    TextView centerTextView = dialog.findViewById(IdRes.btn_center);
    TextView rightTextView = dialog.findViewById(IdRes.btn_right);
    leftTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        mAuthenticatingError = false;
        if (!Connector.removeWifi(mWifiManager, xScanResult.result)) {
          showForgetFailed(xScanResult.result.SSID);
        }
        updateResult();
      }
    });
    centerTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        mAuthenticatingError = false;
        if (!Connector.disableWifi(mWifiManager, xScanResult.result)) {
          showForgetFailed(xScanResult.result.SSID);
        }
        updateResult();
      }
    });
    rightTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        if (Connector.connectWifi(mWifiManager, xScanResult.result, null)) {
          xScanResult.status = XScanResult.CONNECTING;
          toast(StringRes.connect_started);
        } else {
          toast(StringRes.connect_failed);
          showForgetFailed(xScanResult.result.SSID);
        }
        // Only redraws instead of calling updateResult, so the CONNECTING status just set stays on
        // this row.
        adapter.notifyDataSetChanged();
      }
    });
    dialog.show();
  }

  /**
   * Used on Q and later for the connected network stored in PluginPreferences; the right button
   * erases the stored SSID and password, while the left button only closes.
   */
  private void showForgetDialog(final XScanResult xScanResult) {
    final Dialog dialog = new Dialog(this, StyleRes.dialog_style);
    dialog.setContentView(LayoutRes.dialog_wifi_forget);
    TextView ssidTextView = dialog.findViewById(IdRes.dialog_ssid);
    ssidTextView.setText(xScanResult.result.SSID);
    TextView titleTextView = dialog.findViewById(IdRes.dialog_title);
    TextView signalTextView = dialog.findViewById(IdRes.dialog_signal);
    TextView securityTextView = dialog.findViewById(IdRes.dialog_security);
    titleTextView.setText(StringRes.connected_title);
    signalTextView.setText(getString(StringRes.signal_format, xScanResult.signalStr));
    securityTextView.setText(getString(StringRes.security_format, xScanResult.securityStr));
    TextView leftTextView = dialog.findViewById(IdRes.btn_left);
    TextView rightTextView = dialog.findViewById(IdRes.btn_right);
    leftTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    rightTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        // 移除指定wifi SP存储
        PluginPreferences SP = PluginPreferences.of(DRApplication.code());
        // Empty strings make later TextUtils.isEmpty checks treat the stored network as absent;
        // the current connection and the list are left unchanged.
        SP.putString("wifi_ssid", "");
        SP.putString("wifi_psw", "");
      }
    });
    dialog.show();
  }

  /**
   * Below Q, for a saved network that is connected: left closes, center disables the
   * configuration, right disconnects, each followed by a rebuild.
   */
  private void showConnectedDialog(final XScanResult xScanResult) {
    final Dialog dialog = new Dialog(this, StyleRes.dialog_style);
    dialog.setContentView(LayoutRes.dialog_wifi_connected);
    TextView ssidTextView = dialog.findViewById(IdRes.dialog_ssid);
    ssidTextView.setText(xScanResult.result.SSID);
    TextView titleTextView = dialog.findViewById(IdRes.dialog_title);
    TextView signalTextView = dialog.findViewById(IdRes.dialog_signal);
    TextView securityTextView = dialog.findViewById(IdRes.dialog_security);
    titleTextView.setText(StringRes.connected_title);
    signalTextView.setText(getString(StringRes.signal_format, xScanResult.signalStr));
    securityTextView.setText(getString(StringRes.security_format, xScanResult.securityStr));
    TextView leftTextView = dialog.findViewById(IdRes.btn_left);
    TextView centerTextView = dialog.findViewById(IdRes.btn_center);
    TextView rightTextView = dialog.findViewById(IdRes.btn_right);
    leftTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    centerTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        mAuthenticatingError = false;
        if (!Connector.disableWifi(mWifiManager, xScanResult.result)) {
          showForgetFailed(xScanResult.result.SSID);
        }
        updateResult();
      }
    });
    rightTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        mAuthenticatingError = false;
        if (!Connector.disConnectWifi(mWifiManager, xScanResult.result)) {
          showForgetFailed(xScanResult.result.SSID);
        }
        updateResult();
      }
    });
    dialog.show();
  }

  /**
   * Registers the state, scan and connection receivers, passing RECEIVER_NOT_EXPORTED on O and
   * later.
   */
  private void registerReceiver() {
    int sdk = Build.VERSION.SDK_INT;
    if (sdk >= Build.VERSION_CODES.O) {
      registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }
    else {
      registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    if (sdk >= Build.VERSION_CODES.O) {
      registerReceiver(wifiScanReceiver,
          new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }
    else {
      registerReceiver(wifiScanReceiver,
          new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);

    if (sdk >= Build.VERSION_CODES.O) {
      registerReceiver(wifiConnectingReceiver,
        filter, Context.RECEIVER_NOT_EXPORTED);
    }
    else {
      registerReceiver(wifiConnectingReceiver,
        filter);
    }
  }

  /**
   * Each receiver is unregistered only if it was created, since onCreate can return before
   * assigning them.
   */
  private void unregisterReceiver() {

    if (wifiConnectingReceiver != null) {
      unregisterReceiver(wifiConnectingReceiver);
    }

    if (wifiScanReceiver != null) {
      unregisterReceiver(wifiScanReceiver);
    }

    if (wifiStateReceiver != null) {
      unregisterReceiver(wifiStateReceiver);
    }
  }

  private void toConnecting() {
    // The result comes back to onActivityResult under REQUEST_CONNECTING.
    startActivityForResult(new Intent(this, ConnectingActivity.class), REQUEST_CONNECTING);
  }

  private void toPlayActivity() {
    // DrHelper decides between its media list and PlayActivity; either way this screen finishes,
    // so Back does not return here.
    if (DrHelper.get().noPlayActivity()) {
      DrHelper.get().startMediaListVideo(this);
    } else {
      startActivity(new Intent(this, PlayActivity.class));
    }
    finish();
  }

  private void toast(int resId) {
    toast(getString(resId));
  }

  private void toast(String msg) {
    ToastUtils.showShort(msg);
  }

  private void hideRefresh() {
    // Posted to the view's queue so the spinner change runs on the UI thread after pending layout.
    mSwipe.post(new Runnable() {
      public void run() {
        mSwipe.setRefreshing(false);
      }
    });
  }

  private void showMsgView(String msg) {
    showMsgView(msg, true);
  }

  private void hideMsgView() {
    mMsgView.setVisibility(View.GONE);
    mSwipe.setVisibility(View.VISIBLE);
  }

  /**
   * Swaps the list for the message text; the toast appears only while foreground and when
   * showToast is true.
   */
  private void showMsgView(String msg, boolean showToast) {
    hideRefresh();
    if (foreground && showToast) {
      toast(msg);
    }
    mSwipe.setVisibility(View.GONE);
    mMsgView.setText(msg);
    mMsgView.setVisibility(View.VISIBLE);
  }

  private void showRefresh() {
    // Posted like hideRefresh, so a show followed by a hide within one frame keeps their order.
    mSwipe.post(new Runnable() {
      public void run() {
        mSwipe.setRefreshing(true);
      }
    });
  }

  /**
   * Example: if the connection info reports "Cam" and the state is AUTHENTICATING,
   * refreshXScanResults resets every other row to UNKNOWN and this method marks the "Cam" row
   * AUTHENTICATING. Without a matching row it returns after that reset and without a redraw.
   */
  private void changeState(DetailedState state) {
    WifiInfo info = mWifiManager.getConnectionInfo();
    // WifiInfo reports the SSID in quotes while scan results do not, so the quotes are removed
    // before the comparison.
    String currentSSID = Connector.removeQuotedString(info.getSSID());
    XScanResult xScanResult = refreshXScanResults(currentSSID);
    if (xScanResult == null) {
      return;
    }
    // States without a case, such as SCANNING, leave the row's status alone but still trigger the
    // redraw below.
    switch (state) {
      case CONNECTING:
        xScanResult.status = XScanResult.CONNECTING;
        break;
      case AUTHENTICATING:
        xScanResult.status = XScanResult.AUTHENTICATING;
        break;
      case BLOCKED:
      case FAILED:
        if (mAuthenticatingError) {
          xScanResult.status = XScanResult.AUTHENTICATING_ERROR;
        } else {
          xScanResult.status = XScanResult.CONNECTING_ERROR;
        }
        break;
      case CONNECTED:
        xScanResult.status = XScanResult.CONNECTED;
        // A completed connection rebuilds the whole list so the CONNECTED row is re-sorted to the
        // top.
        updateResult();
        break;
      case DISCONNECTED:
        xScanResult.status = XScanResult.UNKNOWN;
        break;
      case OBTAINING_IPADDR:
        xScanResult.status = XScanResult.OBTAINING_IPADDR;
        break;
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * Cancellation is cooperative: the earlier thread stops at its next canceled check, and its
   * posted runnable skips the adapter update, so only the newest rebuild reaches the list.
   */
  private void updateResult() {
    if (updateResultThread != null) {
      updateResultThread.canceled = true;
    }
    updateResultThread = new UpdateResultThread();
    updateResultThread.start();
  }

  /**
   * Returns the row whose SSID equals currentSSID, null becoming an empty string, and resets every
   * other row to UNKNOWN as a side effect. With duplicate SSIDs the last one wins, although
   * doFilter leaves one per SSID.
   */
  public XScanResult refreshXScanResults(String currentSSID) {
    if (currentSSID == null) {
      currentSSID = "";
    }
    XScanResult currentXScanResult = null;
    int count = adapter.getCount();
    for (int i = 0; i < count; i++) {
      XScanResult result = adapter.getItem(i);
      if (result == null) continue;
      if (currentSSID.equals(result.result.SSID)) {
        currentXScanResult = result;
      }
      else {
       result.status = XScanResult.UNKNOWN;
      }
    }
    return currentXScanResult;
  }

  /**
   * Inner rather than static so the constructor and getSignalRes can reach mWifiManager and
   * getString of the enclosing activity.
   */
  public class XScanResult {

    public ScanResult result;
    /**
     * WifiComparator relies on this order: values above CONNECTING, from AUTHENTICATING to
     * CONNECTED, are sorted first, while DISABLED is below UNKNOWN.
     */
    public static final int UNKNOWN = 0;
    public static final int DISABLED = -1;
    public static final int CONNECTING = 1;
    public static final int AUTHENTICATING = 2;
    public static final int AUTHENTICATING_ERROR = 3;
    public static final int OBTAINING_IPADDR = 4;
    public static final int CONNECTING_ERROR = 5;
    public static final int CONNECTED = 6;

    public int status = UNKNOWN;
    public int security;
    public String securityStr;
    public int signalRes;
    public String signalStr;
    /**
     * True when Connector finds a saved configuration for the network; onItemClick and getView use
     * it below Q.
     */
    private boolean saved;

    public XScanResult(ScanResult result) {
      this.result = result;
      // security must be set first, because getSecurtyStr and getSignalRes both read it.
      this.security = Connector.getSecurity(result);
      this.securityStr = getSecurtyStr();
      this.signalRes = getSignalRes();

      // A saved configuration marked DISABLED starts the row as DISABLED, which getView shows only
      // for saved rows.
      WifiConfiguration savedConfig = Connector.getWifiConfiguration(mWifiManager, result);
      saved = savedConfig != null;
      status = UNKNOWN;
      if (savedConfig != null && savedConfig.status == WifiConfiguration.Status.DISABLED) {
        status = DISABLED;
      }
    }

    /**
     * For unsaved rows this label is also the row's info text in getView.
     */
    private String getSecurtyStr() {
      switch (security) {
        case Connector.SECURITY_NONE:
          return "OPEN";
        case Connector.SECURITY_WEP:
          return "WEP";
        case Connector.SECURITY_PSK:
          return "PSK";
        case Connector.SECURITY_EAP:
          return "EAP";
      }
      return "UNKNOWN";
    }

    /**
     * The signal is split into 5 levels, 0 to 4. For example, -50 dBm gives 4 and -100 dBm gives
     * 0. This method also sets signalStr as a side effect. A level outside 0 to 4 falls back to
     * "not available" with the open level-0 icon.
     */
    private int getSignalRes() {
      int levelFactor = 5;
      // The level is computed from the scan's RSSI in dBm and always falls in 0 to levelFactor -
      // 1.
      int calculateLevel = WifiManager.calculateSignalLevel(result.level, levelFactor);
      switch (calculateLevel) {
        case 0:
          signalStr = getString(StringRes.signal_level_0);
          // Open networks get the open icon and every other security value the lock icon, at each
          // of the five levels.
          if (security == Connector.SECURITY_NONE) {
            return DrawableRes.wifi_open_0;
          }
          return DrawableRes.wifi_lock_0;
        case 1:
          signalStr = getString(StringRes.signal_level_1);
          if (security == Connector.SECURITY_NONE) {
            return DrawableRes.wifi_open_1;
          }
          return DrawableRes.wifi_lock_1;
        case 2:
          signalStr = getString(StringRes.signal_level_2);
          if (security == Connector.SECURITY_NONE) {
            return DrawableRes.wifi_open_2;
          }
          return DrawableRes.wifi_lock_2;
        case 3:
          signalStr = getString(StringRes.signal_level_3);
          if (security == Connector.SECURITY_NONE) {
            return DrawableRes.wifi_open_3;
          }
          return DrawableRes.wifi_lock_3;
        case 4:
          signalStr = getString(StringRes.signal_level_4);
          if (security == Connector.SECURITY_NONE) {
            return DrawableRes.wifi_open_4;
          }
          return DrawableRes.wifi_lock_4;
      }
      signalStr = getString(StringRes.not_available);
      return DrawableRes.wifi_open_0;
    }
  }

  /**
   * The resource ID 0 is never used because getView always inflates item_wifi itself.
   */
  public class WifiAdapter extends ArrayAdapter<XScanResult> {

    private LayoutInflater inflater;
    private Resources res;

    public WifiAdapter(Context context) {
      super(context, 0);
      this.inflater = LayoutInflater.from(context);
      this.res = context.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row keeps its ViewHolder in the tag, so the child lookups run only for newly
      // inflated rows.
      if (convertView == null) {
        convertView = inflater.inflate(LayoutRes.item_wifi, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.ssid = convertView.findViewById(IdRes.item_ssid);
        holder.guessDVR = convertView.findViewById(IdRes.item_guess_dvr);
        holder.info = convertView.findViewById(IdRes.item_info);
        holder.icon = convertView.findViewById(IdRes.item_icon);
        convertView.setTag(holder);
      }
      ViewHolder holder = (ViewHolder) convertView.getTag();
      // Colors are reset on every bind because a recycled row may still carry the connected color
      // from another network.
      holder.ssid.setTextColor(res.getColor(ColorRes.wifi_normal));
      holder.info.setTextColor(res.getColor(ColorRes.wifi_normal));
      XScanResult xScanResult = getItem(position);
      if (xScanResult != null) {
        holder.ssid.setText(xScanResult.result.SSID);
        // Rows whose SSID DRWifiNameKit recognises show the marker; INVISIBLE keeps the layout the
        // same width either way.
        if (DRWifiNameKit.guessDVRWifi(xScanResult.result.SSID)) {
          holder.guessDVR.setVisibility(View.VISIBLE);
        } else {
          holder.guessDVR.setVisibility(View.INVISIBLE);
        }
        // Saved rows show their connection status; unsaved rows show only connected or their
        // security label.
        if (xScanResult.saved) {
          switch (xScanResult.status) {
            case XScanResult.DISABLED:
              holder.info.setText(StringRes.status_disabled);
              break;
            case XScanResult.UNKNOWN:
              holder.info.setText(StringRes.status_saved);
              break;
            case XScanResult.CONNECTING:
              holder.info.setText(StringRes.status_connecting);
              break;
            case XScanResult.AUTHENTICATING:
              holder.info.setText(StringRes.status_authenticating);
              break;
            case XScanResult.OBTAINING_IPADDR:
              holder.info.setText(StringRes.status_obtaining_ip);
              break;
            case XScanResult.CONNECTED:
              holder.info.setText(StringRes.status_connected);
              holder.ssid.setTextColor(res.getColor(ColorRes.wifi_connected));
              holder.info.setTextColor(res.getColor(ColorRes.wifi_connected));
              break;
            case XScanResult.AUTHENTICATING_ERROR:
              holder.info.setText(StringRes.status_auth_error);
              break;
            case XScanResult.CONNECTING_ERROR:
              holder.info.setText(StringRes.connect_failed);
              break;
          }
        } else {
          if (xScanResult.status == XScanResult.CONNECTED) {
            holder.info.setText(StringRes.status_connected);
            holder.ssid.setTextColor(res.getColor(ColorRes.wifi_connected));
            holder.info.setTextColor(res.getColor(ColorRes.wifi_connected));
          } else {
            holder.info.setText(xScanResult.securityStr);
          }
        }
        // signalRes was computed once in the XScanResult constructor, so the icon does not change
        // until the next rebuild.
        holder.icon.setImageResource(xScanResult.signalRes);
      } else {
        holder.ssid.setText(StringRes.not_available);
        holder.info.setText(StringRes.not_available);
        holder.icon.setImageResource(DrawableRes.wifi_open_0);
      }
      return convertView;
    }

    public class ViewHolder {

      TextView ssid;
      TextView guessDVR;
      TextView info;
      ImageView icon;

    }
  }

  /**
   * Concrete with empty methods so a caller overrides only what it needs; doConnect overrides
   * onConfirm only.
   */
  public class TextInputCallback {

    public void onCancel(String input) {
    }

    public void onConfirm(String input) {
    }
  }

  /**
   * Filters the list in place: entries with an empty SSID are dropped and one entry per SSID is
   * kept, the strongest. Example: "Cam" at -70 and at -55 dBm leaves only the -55 entry. The
   * HashMap loses scan order, which doSort restores later.
   */
  public void doFilter(List<ScanResult> results) {
    if (results == null) {
      return;
    }
    HashMap<String, ScanResult> cache = new HashMap<String, ScanResult>();
    for (ScanResult scanResult : results) {
      if (TextUtils.isEmpty(scanResult.SSID)) {
        continue;
      }
      ScanResult savedScanReuslt = cache.get(scanResult.SSID);
      if (savedScanReuslt == null) {
        savedScanReuslt = scanResult;
      } else {
        // The >= keeps the entry seen first when two levels are equal.
        savedScanReuslt = savedScanReuslt.level >= scanResult.level ? savedScanReuslt : scanResult;
      }
      cache.put(savedScanReuslt.SSID, savedScanReuslt);
    }
    results.clear();
    results.addAll(cache.values());
  }

  /**
   * Rows with status above CONNECTING come first, then saved before unsaved; within a group the
   * stronger signal leads. Example: two unsaved rows at -60 and -80 dBm give
   * compareSignalLevel(-80, -60) < 0, so the -60 row sorts ahead.
   */
  public class WifiComparator implements Comparator<XScanResult> {

    @Override
    public int compare(XScanResult result, XScanResult another) {
      int order = -1;
      if (result.status > XScanResult.CONNECTING) {
        order = -1;
      } else if (another.status > XScanResult.CONNECTING) {
        order = 1;
      } else if (result.saved && another.saved) {
        order = WifiManager.compareSignalLevel(another.result.level, result.result.level);
      } else if (!result.saved && !another.saved) {
        order = WifiManager.compareSignalLevel(another.result.level, result.result.level);
      } else if (result.saved) {
        order = -1;
      } else {
        order = 1;
      }
      return order;
    }
  }

  private void doSort(List<XScanResult> results) {
    // Sorts in place; Collections.sort is stable, so rows that compare equal keep their relative
    // order.
    Collections.sort(results, new WifiComparator());
  }

  /**
   * Built by updateResult on the main thread and run in the background; only the posted runnable
   * touches the adapter and views.
   */
  public class UpdateResultThread extends Thread {

    /**
     * Written from the main thread by updateResult and read here between steps and again in the
     * posted runnable.
     */
    boolean canceled = false;

    @Override
    public void run() {
      // mIsScanning ends up false here, which lets clickRefresh start another scan.
      mIsScanning = true;
      if (mIsScanning) {
        mIsScanning = false;
        // doFilter works on this list in place, so results holds one entry per SSID afterwards.
        List<ScanResult> results = mWifiManager.getScanResults();
        doFilter(results);
        if (canceled) {
          return;
        }
        String currentSSID = WiFiUtils.getInstance().getSsidOrEmpty();
        if (canceled) {
          return;
        }
        List<XScanResult> xScanResults = new ArrayList<XScanResult>();
        for (ScanResult result : results) {
          XScanResult xScanResult = new XScanResult(result);
          xScanResults.add(xScanResult);
          // Only the row matching the current SSID gets a status from WiFiUtils, connected taking
          // precedence over connecting; other rows keep the status the constructor chose.
          if (result.SSID.equals(currentSSID)) {
            if (WiFiUtils.getInstance().isConnected()) {
              xScanResult.status = XScanResult.CONNECTED;
            } else if (WiFiUtils.getInstance().isConnecting()) {
              xScanResult.status = XScanResult.CONNECTING;
            }
          }
          if (canceled) {
            return;
          }
        }
        doSort(xScanResults);
        if (canceled) {
          return;
        }
        // The rows are built in the background, and the list is handed to the adapter on the main
        // thread.
        handler.post(new Runnable() {

          @Override
          public void run() {
            // The spinner is stopped before the cancel check, so a superseded rebuild still clears
            // it.
            hideRefresh();
            if (canceled) {
              return;
            }
            getActivity().adapter.clear();
            // If Wi-Fi went off while the rows were built, the list stays empty and the disabled
            // message appears without a toast.
            if (mWifiManager.isWifiEnabled()) {
              adapter.addAll(xScanResults);
              // Wi-Fi on but no named networks left after filtering shows the no_wifi_found
              // message.
              if (adapter.getCount() == 0) {
                showMsgView(getString(StringRes.no_wifi_found));
              } else {
                hideMsgView();
              }
            } else {
              showMsgView(getString(StringRes.wifi_disabled), false);
            }
          }
        });
      }
    }

    /**
     * Returns the enclosing activity that owns the adapter the posted runnable fills.
     */
    ConnectAdvanceActivity getActivity() {
      return ConnectAdvanceActivity.this;
    }
  }
}
