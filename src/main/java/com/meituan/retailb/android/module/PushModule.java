/*
 * Gives JavaScript the push token: getPushToken reads it from the Push library for the application
 * context and passes it to the callback once, under the module name PushModule.
 */
package com.meituan.retailb.android.module;

import com.dianping.base.push.pushservice.Push;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PushModule extends ReactContextBaseJavaModule {
	private ReactApplicationContext mContext;

	public PushModule(ReactApplicationContext reactContext) {
		super(reactContext);
		mContext = reactContext;
	}

	@Override
	public String getName() {
		return "PushModule";
	}

	@ReactMethod
	public void getPushToken(Callback callback) {
		String token = Push.getToken(mContext);
		callback.invoke(token);
	}
}
