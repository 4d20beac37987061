/*
 * Sends Volley GET StringRequests in four variants that differ only in how they report results.
 * The variants use a ResultCallback with a success flag, a RequestCallback tagged with a
 * RequestType and a mapped error code, the same plus an echoed extra string, or a ResultCallback
 * that receives the raw body. Every variant overrides parsing to read the body bytes as UTF-8,
 * turns off caching and queues the request on BaseApplication's shared queue under the tag. Each
 * can first cancel requests still pending under that tag. Three variants use a 5-second timeout
 * with no retries, and requestWithContext keeps Volley's default retry policy.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.e;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.garvolix.weathersoft.radarsoft.widgetradar.BaseApplication;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.utility.DebugLog;

public class HttpRequester {

    public HttpRequester() {
    }

    /**
     * On success the callback gets true and the decoded string. On failure it gets false and the
     * VolleyError object itself, so the type of the second argument depends on the flag.
     */
    public void requestWithCallback(String URL, final String tag, boolean cancelAll, final ResultCallback callback) {
        final StringRequest request = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The body is passed through AppUtils.decodeResponse before it is logged or
                // delivered.
                response = AppUtils.decodeResponse(response);
                DebugLog.logd("response: " + response);

                if (callback != null) {
                    // A null decode result is delivered as "", so success handlers never receive
                    // null.
                    callback.onResult(true, response == null ? "" : response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(false, error);
                }
            }
        }) {
            // Decodes the response body as UTF-8
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Reads the bytes as UTF-8 whatever charset the Content-Type header names. The
                // cache headers are still parsed, but setShouldCache(false) below keeps them from
                // being used.
                String parsed = null;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {

                }
                return null;
            }
        };

        // 5000 ms timeout and zero retries, so the backoff multiplier has no effect. A server that
        // has not answered in 5 s produces a TimeoutError on the first attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0.0F));
        // Every call goes to the network; no cached body is ever returned.
        request.setShouldCache(false);

        try {
            // Volley delivers nothing for cancelled requests, so only the newest request with this
            // tag reaches its callback. The cancel must come before the add, or the new request
            // would be cancelled too.
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            // If getting the application or queue throws, the exception is caught here and the
            // callback is never called.
            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {

        }
    }


    /**
     * Tags each result with `type` so one RequestCallback can serve several kinds of request; the
     * extra passed to onSuccess is always "".
     */
    public void requestWithType(final String URL, final String tag, boolean cancelAll, final RequestCallback callback, final RequestType type) {
        final StringRequest request = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                response = AppUtils.decodeResponse(response);
                DebugLog.logd("response: " + response);
                if (callback != null) {
                    callback.onSuccess(type, response, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error codes: 408 timeout, 201 no connection, 401 auth failure, 100 server error,
                // 102 other network error, 103 parse error, 0 anything else. The message is always
                // "Network Error". In Volley NoConnectionError is a subclass of NetworkError, so
                // it must be tested first or it would come out as 102.
                Log.e("VolleyError", error.toString());
                if (callback != null) {
                    if (error instanceof TimeoutError) {
                        callback.onFailure(type, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onFailure(type, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onFailure(type, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onFailure(type, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onFailure(type, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        callback.onFailure(type, 103, "Network Error");
                    } else {
                        callback.onFailure(type, 0, "Network Error");
                    }
                }
            }
        }) {

            // Decodes the response body as UTF-8
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = null;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {

                }
                return null;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0.0F));
        request.setShouldCache(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {

        }
    }


    /**
     * Same as requestWithType, except that onSuccess also receives the caller's extra string
     * unchanged.
     */
    public void requestWithTypeAndExtra(final String URL, final String tag, boolean cancelAll, final RequestCallback callback, final RequestType type, final String extra) {

        final StringRequest request = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // decodeResponse runs separately for the log line and for the value passed to the
                // callback.
                DebugLog.logd("response: " + AppUtils.decodeResponse(response));
                if (callback != null) {
                    callback.onSuccess(type, AppUtils.decodeResponse(response), extra);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (callback != null) {
                    // Uses the same error-code mapping as requestWithType; failures do not carry
                    // `extra`.
                    if (error instanceof TimeoutError) {
                        callback.onFailure(type, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onFailure(type, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onFailure(type, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onFailure(type, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onFailure(type, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        callback.onFailure(type, 103, "Network Error");
                    } else {
                        callback.onFailure(type, 0, "Network Error");
                    }
                }
            }
        }) {
            // Decodes the response body as UTF-8
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = null;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {

                }
                return null;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0.0F));
        request.setShouldCache(false);

        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {

        }
    }


    /**
     * Delivers the body as read, without decodeResponse. Failures arrive as String.valueOf(error)
     * rather than as the error object.
     */
    public void requestWithContext(Context context, String URL, final String tag, boolean cancelAll, final ResultCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (callback != null) {
                            callback.onResult(true, response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(false, String.valueOf(error));
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = null;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {

                }
                return null;
            }
        };

        // No retry policy is set here, so Volley's default timeout and retry count apply.
        request.setShouldCache(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {

        }
    }

}
