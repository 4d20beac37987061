/*
 * Callback pair that reports a request's outcome, tagged with its RequestType.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.e;

public interface RequestCallback {
    void onSuccess(RequestType rType,String response, String extra);
    void onFailure(RequestType rType,int errorCode, String errorMessage);
}
