/*
 * Holds the current ReactContext in one shared instance and emits named events to JavaScript
 * through RCTDeviceEventEmitter; setReactContext must be called before any event can go out.
 */
package com.meituan.retailb.android.manager;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EventDispatcher {
    private ReactContext mReactContext;

    public void setReactContext(ReactContext context) {
        this.mReactContext = context;
    }

    public static EventDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 向RN端发送事件
     *
     * @param eventName 事件名
     * @param data      事件数据
     */
    public void sendRnEvent(String eventName, String data) {
        // Events are silently dropped when no context is set, the bridge has no active catalyst
        // instance, or the name is empty.
        if (null != mReactContext && mReactContext.hasActiveCatalystInstance() && !TextUtils.isEmpty(eventName)) {
            WritableMap params = Arguments.createMap();
            // JavaScript always receives a map whose only key is data.
            params.putString("data", data);
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    private static class InstanceHolder {
        private static final EventDispatcher INSTANCE = new EventDispatcher();
    }
}
