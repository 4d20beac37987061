/*
 * Base screen that gives empty default network callbacks, so a subclass overrides only those it
 * uses, and routes the system back press through onBackAction.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.activities;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestCallback;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;

/**
 * A screen of the app: network answers do nothing unless the screen overrides them, and back goes
 * through onBackAction.
 */
public abstract class BaseActivity extends AppCompatActivity implements RequestCallback, Response.ErrorListener {

    /**
     * Returns the activity itself, for code that wants a Context.
     */
    public Context getContext() {
        return this;
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
    }

    @Override
    public void onFailure(RequestType type, int errorCode, String errorMessage) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onBackPressed() {
        onBackAction();
    }

    /**
     * Subclasses override this to change back; calling it through super keeps the default of
     * finishing the screen.
     */
    public void onBackAction() {
        super.onBackPressed();
    }
}
