package com.meituan.retailb.android;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.meituan.retailb.android.push.PushController;

/**
 * The React Native screen. Push messages that open or reach it go on to JS.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushController.getIns().sendPushMsgForAppCreate(getReactNativeHost(), getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushController.getIns().sendPushMsgForAppAlive(intent);
    }
}
