/*
 * Registers the app's five native modules with React Native, each built from the same application
 * context. A module is reachable from JS only once it is added to the list below.
 */
package com.meituan.retailb.android;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.meituan.retailb.android.module.CommonDataStorageModule;
import com.meituan.retailb.android.module.DeviceInfoModule;
import com.meituan.retailb.android.module.ImageChooserModule;
import com.meituan.retailb.android.module.PushModule;
import com.meituan.retailb.android.module.SmsModule;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules, as JS reaches them by name.
 */
public class RetailbReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, and each call makes new module instances because
        // nothing is cached here.
        return Arrays.<NativeModule>asList(
                new CommonDataStorageModule(reactContext),
                new DeviceInfoModule(reactContext),
                new ImageChooserModule(reactContext),
                new PushModule(reactContext),
                new SmsModule(reactContext));
    }
}
