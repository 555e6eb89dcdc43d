/*
 * Callback that tells the HTTP engine two things: whether to run a request blocking or queued, and
 * which DeviceResponse subclass to create for the reply. The class comes from an explicit Class
 * argument or from an anonymous subclass's generic type argument. onSuccess and onFailure do
 * nothing by default and are only called on the queued path.
 */
package com.quarero.app.common.devices.mstar.device;

import com.quarero.app.common.devices.mstar.device.beans.DeviceResponse;
import com.quarero.app.common.devices.mstar.device.beans.DeviceResponse709;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ApiCallback<T extends DeviceResponse> {
	public boolean sync;
	public Class<T> classz;

	public ApiCallback() {
		initType();
		sync = false;
	}

	public ApiCallback(Class<T> classz, boolean sync) {
		this.classz = classz;
		this.sync = sync;
	}

	/**
	 * A type argument only exists when the object is a subclass, such as the anonymous ones made
	 * by async() and sync(). Otherwise classz stays null and the engine falls back to a plain
	 * DeviceResponse.
	 */
	private void initType() {
		Type genType = getClass().getGenericSuperclass();
		if (genType instanceof ParameterizedType) {
			Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
			// 返回表示此类型实际类型参数的 Type 对象的数组。
			Type param = params[0];
			// If the argument is not a plain Class, for example a parameterized type, the cast
			// throws and classz is left null.
			try {
				this.classz = (Class<T>) param;
			} catch (Exception ex) {
				ex.printStackTrace();
				this.classz = null;
			}
		}
	}

	public ApiCallback(boolean sync) {
		this.sync = sync;
		initType();
	}

	public static ApiCallback async() {
		return new ApiCallback<DeviceResponse>(false) {

		};
	}

	public static ApiCallback sync() {
		return new ApiCallback<DeviceResponse>(true) {

		};
	}

	public static ApiCallback sync709() {
		return new ApiCallback<DeviceResponse709>(true) {

		};
	}

	public static <T extends DeviceResponse> ApiCallback<T> sync(Class<T> responseClass) {
		return new ApiCallback<T>(responseClass, true) {

		};
	}

	public void onFailure(int code, String msg) {

	};

	public void onSuccess(T response) {

	}
}
