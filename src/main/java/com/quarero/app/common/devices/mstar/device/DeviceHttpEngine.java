/*
 * Runs device requests over one shared OkHttpClient against the host from
 * DrHelper.get().deviceIP(). action() creates a response of the callback's class. It then either
 * executes the call blocking and fills that object, or enqueues the call and later parses a fresh
 * object, reporting through onSuccess or onFailure. Each request carries a "Connection: close"
 * header.
 */
package com.quarero.app.common.devices.mstar.device;

import android.text.TextUtils;
import android.util.Log;

import com.quarero.app.common.devices.mstar.device.beans.DeviceResponse;
import com.quarero.app.common.helper.DrHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DeviceHttpEngine {
	private final static String TAG = "DeviceHttpEngine";
	private static final int CONNECT_TIMEOUT = 10;
	private static final int WRITE_TIMEOUT = 60;
	private static final int READ_TIMEOUT = 60;
	private static final OkHttpClient mOkHttpClient;
	private static DeviceHttpEngine instance;

	static {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
		builder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);
		builder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
		builder.addInterceptor(new Interceptor() {

			@Override
			public Response intercept(Chain chain) throws IOException {
				return chain.proceed(chain.request().newBuilder().header("Connection", "close").build());
			}
		});
		mOkHttpClient = builder.build();
		instance = null;
	}

	private DeviceHttpEngine() {

	}

	/**
	 * Lazily creates the single engine; synchronized so that concurrent first calls cannot create
	 * two.
	 */
	public static synchronized DeviceHttpEngine getInstance() {
		if (instance == null) {
			instance = new DeviceHttpEngine();
		}
		return instance;
	}

	private Call buildCall(String action) {
		String url = "http://" + DrHelper.get().deviceIP() + "/" + action;
		Request request = new Request.Builder().url(url).build();
		return mOkHttpClient.newCall(request);
	}

	public <T extends DeviceResponse> T action(String action, final ApiCallback<T> dcb) {
		T response;
		try {
			// Needs a public no-argument constructor; a null classz or any failure falls back to a
			// base DeviceResponse, which the unchecked cast passes off as T.
			response = dcb.classz.newInstance();
		} catch (Exception ex) {
			response = (T) new DeviceResponse();
		}
		// Blocks the calling thread for up to the timeouts; on this path the callback methods are
		// not called, and the caller reads status on the returned object.
		if (dcb.sync) {
			try {
				Response resp = syncAction(action);
				if (resp.isSuccessful()) {
					ResponseBody body = resp.body();
					if (body == null) {
						response.status = DeviceResponse.TIMA_ERROR_FAIL;
					} else {
						final String res = body.string();
						Log.d(TAG, res);
						if (TextUtils.isEmpty(res)) {
							response.status = DeviceResponse.TIMA_ERROR_FAIL;
						} else {
							// parse sets status itself: a reply such as "0\nOK" gives
							// TIMA_ERROR_OK, while one starting "709" fails unless the class is
							// DeviceResponse709.
							response.parse(res);
						}
					}
				} else {
					resp.close();
					// Non-2xx replies land here; any exception, such as a timeout or an
					// unreachable host, is caught below and gets the same TIMA_ERROR_NETWORK.
					response.status = DeviceResponse.TIMA_ERROR_NETWORK;
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.status = DeviceResponse.TIMA_ERROR_NETWORK;
			}
		} else {
			// Returns at once with only the Call stored, so it can be cancelled; the callbacks run
			// on OkHttp's background threads.
			response.call = asyncAction(action, new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					dcb.onFailure(DeviceResponse.TIMA_ERROR_NETWORK, e.getMessage());
				}

				@Override
				public void onResponse(Call call, Response resp) throws IOException {
					try {
						if (resp.isSuccessful()) {
							ResponseBody body = resp.body();
							if (body == null) {
								dcb.onFailure(DeviceResponse.TIMA_ERROR_FAIL, "Empty Response Body");
							} else {
								final String res = body.string();
								Log.d(TAG, res);
								if (TextUtils.isEmpty(res)) {
									dcb.onFailure(DeviceResponse.TIMA_ERROR_FAIL, "Empty Resonse!");
								} else {
									T rsp;
									try {
										// A new instance is made for each reply, so the object
										// already returned to the caller never receives the parsed
										// fields.
										rsp = dcb.classz.newInstance();
									} catch (Exception ex) {
										ex.printStackTrace();
										rsp = (T) new DeviceResponse();
									}
									if (TextUtils.isEmpty(res)) {
										rsp.status = DeviceResponse.TIMA_ERROR_FAIL;
									} else {
										rsp.parse(res);
									}
									if (rsp.isOK()) {
										dcb.onSuccess(rsp);
									} else {
										dcb.onFailure(rsp.status, null);
									}
								}
							}
						} else {
							resp.close();
							dcb.onFailure(DeviceResponse.TIMA_ERROR_NETWORK, String.valueOf(resp.code()));
						}
					} catch (Exception e) {
						e.printStackTrace();
						dcb.onFailure(DeviceResponse.TIMA_ERROR_NETWORK, e.getMessage());
					}
				}

			});
		}
		return response;
	}

	private Call asyncAction(String action, okhttp3.Callback callback) {
		Call call = buildCall(action);
		call.enqueue(callback);
		return call;
	}

	private Response syncAction(String action) throws IOException {
		Call call = buildCall(action);
		return call.execute();
	}

}
