// Stand-in for React Native's bridge: makes the maps native modules send to JS.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
