package com.meituan.uuid;

import java.util.Map;

/**
 * Supplies extra name/value pairs that the uuid register request carries besides the device ones.
 */
public interface CustomParamsProvider {

    Map<String, String> get();
}
