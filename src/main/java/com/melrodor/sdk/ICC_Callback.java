package com.melrodor.sdk;

/**
 * Receives an SDK result, a JSON string that carries sdk_result.
 */
public interface ICC_Callback {
    /**
     * In the SDK's own answers sdk_result is 0 on success and -1 on a failed OBB download.
     */
    void result(String content);
}
