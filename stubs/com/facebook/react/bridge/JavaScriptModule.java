// Stand-in for React Native's bridge: an interface whose calls native code makes on the JS side.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
