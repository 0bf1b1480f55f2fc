/*
 * Listener for an asynchronous result map, tagged with the caller's request type.
 */
package com.soltezo.network;

import java.util.Map;

public interface ResponseCallback {

    void onSuccess(int requestType, Map<String, Object> result);

    void onFailure(int requestType, Map<String, Object> result);

}
