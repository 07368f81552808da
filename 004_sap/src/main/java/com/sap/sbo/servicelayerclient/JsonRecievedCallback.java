/*
 * Callback that maps an HTTP status code and its JSON object to a result.
 */
package com.sap.sbo.servicelayerclient;

import com.google.gson.JsonObject;

public interface JsonRecievedCallback<T> {
    T received(int httpStatusCode, JsonObject jobj);
}
