/*
 * Extends the React Native host with one app package and a way to wait for the React context. Each
 * new instance manager gets a listener. On context initialisation, that listener passes the
 * context to EventDispatcher and DevSupport and then runs the callbacks that getReactContext
 * queued while no context existed.
 */
package com.meituan.retailb.android;

import android.app.Application;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.meituan.retailb.android.manager.DevSupport;
import com.meituan.retailb.android.manager.EventDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactNativeHostImpl extends ReactNativeHost {
    /**
     * Callbacks queued by getReactContext while no context exists; the initialisation listener
     * empties the queue.
     */
    private final List<ReactContextCallBack> mCallBacks = new ArrayList<>();

    public interface ReactContextCallBack {
        void call(ReactContext context);
    }

    public ReactNativeHostImpl(Application application) {
        super(application);
    }

    @Override
    protected List<ReactPackage> getPackages() {
        // Only one package is registered, so every native module and view comes from
        // RetailbReactPackage.
        return Collections.<ReactPackage>singletonList(new RetailbReactPackage());
    }

    @Override
    protected ReactInstanceManager createReactInstanceManager() {
        ReactInstanceManager manager = super.createReactInstanceManager();
        // The listener is attached each time a manager is created, so a rebuilt manager also feeds
        // the dispatchers.
        manager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                EventDispatcher.getInstance().setReactContext(context);
                DevSupport.getInstance().setReactContext(context);
                // Queued callbacks run in the order they were added.
                for (ReactContextCallBack callBack : mCallBacks) {
                    callBack.call(context);
                }
                // Clearing the queue makes each queued callback run once; a later
                // re-initialisation does not call them again.
                mCallBacks.clear();
            }
        });
        return manager;
    }

    /**
     * Calls back at once when the React context is ready, otherwise once it is.
     */
    public void getReactContext(ReactContextCallBack callBack) {
        // getReactInstanceManager builds the manager if needed, but the context may still be null
        // until initialisation completes.
        ReactContext context = getReactInstanceManager().getCurrentReactContext();
        if (context != null) {
            callBack.call(context);
        } else {
            mCallBacks.add(callBack);
        }
    }
}
