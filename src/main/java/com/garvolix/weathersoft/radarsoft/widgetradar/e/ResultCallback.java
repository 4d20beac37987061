/*
 * Delivers a request's outcome: a success flag and untyped data that the receiver casts.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.e;

public interface ResultCallback {
    void onResult(boolean success, Object data);
}
