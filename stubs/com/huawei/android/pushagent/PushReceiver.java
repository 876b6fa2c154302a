// Stand-in for the Huawei push agent's PushReceiver: only the Event values the app's receiver
// compares against.
package com.huawei.android.pushagent;

public class PushReceiver {

    public enum Event {
        NOTIFICATION_OPENED
    }
}
