/*
 * Runs as a started background service that gets the device position from the Play services fused
 * location client and turns it into a saved, displayable current address. Each connection asks for
 * one high-accuracy fix, and onLocationChanged stores it in lastLocation and hands it to
 * FetchAddressIntentService. That result comes back through AddressResultReceiver, and an HTTP
 * reverse-geocoding request is the fallback when it is empty or reports an error. A found address
 * is saved to preferences, widgets and EventBus listeners are notified, and a broadcast goes out;
 * the failure paths send the same action, some with DETECT_LOCATION false. A handler repeats the
 * connect cycle three minutes after each permitted connection, skipping it while the screen is
 * off, and a location-provider receiver restarts it.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.ApiUrls;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.HttpRequester;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestCallback;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.GeoPlaceCache;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Event;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.GeoPlace;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.address.AddressLocation;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.address.Components;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.address.CurrentLocation;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Geometry;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WidgetOptions;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class LocationService extends Service implements Response.ErrorListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, RequestCallback {
    /**
     * Set to the service itself in onCreate; onConnected returns early while it is still null.
     */
    private Context appContext;
    /**
     * Created with the service, so intervalRunnable runs on that thread; scheduleLocationUpdate
     * re-arms it and onDestroy clears its pending run.
     */
    private Handler handler = new Handler();

    /**
     * Latest fix from onLocationChanged; both address paths read its coordinates when their result
     * arrives, not when the request was sent.
     */
    protected Location lastLocation;

    private GoogleApiClient apiClient;
    private AddressResultReceiver resultReceiver;

    /**
     * Set by startAddressLookup and cleared by any FetchAddressIntentService result; if still set
     * when the client connects again, onConnected repeats the lookup.
     */
    protected boolean addressRequestPending = false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // The Handler passed here makes onReceiveResult run on the thread that created the
        // receiver.
        resultReceiver = new AddressResultReceiver(new Handler());
        buildApiClient();
        // Paired with unregisterReceiver in onDestroy; provider on/off changes drive
        // providerReceiver.
        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * Leaves apiClient null unless Play services report SUCCESS, so connectLocationClient then
     * skips connecting; an exception here sends the broadcast without a DETECT_LOCATION extra.
     */
    protected synchronized void buildApiClient() {
        try {
            if (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        }catch (Exception e){
            sendBroadcast(new Intent(BROADCAST_LOCATION_SERVICE_ACTION)); // tell Broadcast Address Lookup Failed
        }
    }

    private void connectLocationClient() {
        // Disconnecting first makes every call a fresh connect, so onConnected fires again and
        // issues a new one-shot request even if the client was already connected.
        disconnectLocationClient();

        // Retries the build in case Play services became usable after onCreate.
        if (apiClient == null) {
            buildApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectLocationClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectLocationClient();
        // START_STICKY lets the system restart the service; the intent is not read, so any start
        // simply reconnects.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        disconnectLocationClient();
        if (handler != null) {
            handler.removeCallbacks(intervalRunnable);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding returns no interface.
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {

        if (appContext == null) {
            return;
        }
        try {
            if (hasLocationPermission(appContext)) {
                // Scheduled before the request, so the next cycle stays queued even if
                // requestLocationUpdates throws into the empty catch below.
                scheduleLocationUpdate();
                LocationRequest req = LocationRequest.create();
                req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // With setNumUpdates(1) the provider sends one fix and stops, so the three-minute
                // interval and thirty-second fastest interval only bound that single fix; repeated
                // fixes come from the handler reconnecting.
                req.setInterval(1000 * 60 * 3);
                req.setFastestInterval(1000 * 30);
                req.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, req, this); // update listener come to onLocationChanged(Location)

            } else {
                DebugLog.loge("Location permission not granted");
            }

            // Repeats a lookup that got no result before this connection, using lastLocation as it
            // stands.
            if (addressRequestPending) {
                startAddressLookup();
            }
        } catch (Exception e){
        }
    }

    @TargetApi(23)
    public boolean hasLocationPermission(Context context) {
        int fineLocationState = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationState = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return ((fineLocationState == PackageManager.PERMISSION_GRANTED)
                && coarseLocationState == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Seeking to reconnect
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Disconnect is skipped when the client never connected; the broadcast carries no
        // DETECT_LOCATION extra.
        disconnectLocationClient();
        sendBroadcast(new Intent(BROADCAST_LOCATION_SERVICE_ACTION)); // tell Broadcast Address Lookup Failed
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored and the previous lastLocation is kept.
        if (location != null) {
            DebugLog.logd("\n----" +
                    "\nlatitude: " + location.getLatitude() +
                    "\nlongitude: " + location.getLongitude() +
                    "\n----");
            lastLocation = location;
            startAddressLookup();
        }
    }

    /**
     * Result code 0 with a non-empty address string counts as success; an empty string or any
     * other code falls back to the HTTP reverse-geocoding request.
     */
    class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared before the result is checked, so even a failed result stops onConnected from
            // repeating the lookup; the HTTP fallback does not set it again.
            addressRequestPending = false;
            String address = resultData.getString("com.garvolix.weathersoft.radarsoft.widgetradar.RESULT_DATA_KEY");
            // Without a stored fix nothing is saved and no fallback runs.
            if (lastLocation != null) {
                if (resultCode == 0) {
                    if (address != null && !address.isEmpty()) {
                        Address addressData = new Address();
                        addressData.setFormatted_address(address);
                        addressData.isCurrentAddress = true;
                        addressData.setGeometry(new Geometry(
                                new com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location(
                                        lastLocation.getLatitude(), lastLocation.getLongitude())));

                        // Same key as the HTTP path, so whichever route succeeds last replaces the
                        // saved current address.
                        PreferenceHelper.saveObjectSPR(addressData, "KEY_OBJECT_ADDRESS", appContext);

                        Intent intent = new Intent(BROADCAST_LOCATION_SERVICE_ACTION);
                        sendBroadcast(intent);
                        notifyAddressChanged(); // update WIDGET address name
                    } else {
                        requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + address);
                    requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
    }

    /**
     * Removing first keeps at most one pending run: connections at t=0 and t=1 min leave only the
     * run at t=4 min.
     */
    private void scheduleLocationUpdate() {
        if (handler == null) {
            handler = new Handler();
        }

        handler.removeCallbacks(intervalRunnable);

        handler.postDelayed(intervalRunnable, SCHEDULE_UPDATE_LOCATION);
    }

    private Runnable intervalRunnable = () -> {
        checkScreenAndUpdate();
    };

    /**
     * - in case of SCREEN ON -> update location
     * - in case of SCREEN OFF -> do nothing -> start interval delay
     */
    private void checkScreenAndUpdate() {
        // Screen on leads through connectLocationClient to onConnected, which schedules the next
        // run; screen off only re-arms the timer, checking again every three minutes.
        if(AppUtils.isScreenOn(LocationService.this)){
            DebugLog.logd("Screen is ON -> update location");
            connectLocationClient();
        } else{
            DebugLog.logd("Screen is OFF -> do nothing -> start interval delay");
            scheduleLocationUpdate();
        }
    }

    /**
     * Does nothing until a first fix has been stored.
     */
    private void retryAddressLookup() {
        if (lastLocation != null) {
            startAddressLookup();
        }
    }

    /**
     * On any provider change, GPS enabled reconnects for a fresh fix; otherwise the stored fix is
     * looked up again, so an address still follows after GPS is switched off.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (isGpsEnabled()) {
                // Google Play Service
                connectLocationClient();
            } else {
                retryAddressLookup();
            }
        }
    };

    /**
     * Checks the GPS provider alone, so a device with only network location reports false; any
     * exception also yields false.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * When offline no request is made and no failure broadcast is sent; exceptions are swallowed.
     */
    private void requestAddressFromLatLng(double latitude, double longitude) {
        try {
            if (AppUtils.isNetworkAvailable(LocationService.this)) {
                HttpRequester httpRequester = new HttpRequester();
                String url = ApiUrls.reverseGeocodeUrl(latitude, longitude);
                // Replies come back to this object's onSuccess or onFailure tagged
                // RequestType.ADDRESS_DETAILS.
                httpRequester.requestWithType(url,
                        "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        }catch (Exception ignored){}
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley transport errors become the DETECT_LOCATION false broadcast.
        broadcastAddressDetectFailure();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onSuccess(RequestType requestType, String responseObject, String tag) {
        // Other request types and empty bodies are dropped without any broadcast.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            if (responseObject != null && !responseObject.isEmpty()) {
                // Parsing, saving and broadcasting run on the io scheduler; only the subscriber
                // callbacks run on the main thread, where the value is ignored and an error
                // becomes the failure broadcast.
                Observable.create((ObservableOnSubscribe<Object>) emitter -> {
                    processAddressResponse(responseObject, emitter);
                })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(result -> consumeResult(result),
                                e -> onAddressProcessingError(e));
            }
        }
    }

    /**
     * Uses only the first result; the stored name is the full formatted address or the area name
     * depending on isFullAddressEnabled, while GeoPlace always gets the area name as its short
     * name.
     */
    private void processAddressResponse(String responseObject, ObservableEmitter<Object> emitter) throws Exception {
        CurrentLocation currentAddress = parseCurrentLocation(responseObject);

        if (currentAddress != null && !currentAddress.getResults().isEmpty()) {
            try {
                String geoAddressName = currentAddress.getResults().get(0).getFormatted_address();
                String areaName = buildAreaName(currentAddress.getResults().get(0));
                String currentAddressName = AppUtils.isFullAddressEnabled(appContext) ? geoAddressName : areaName;

                Address addressData = new Address();
                Geometry geometry = new Geometry(new com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location(lastLocation.getLatitude(),
                        lastLocation.getLongitude()));

                addressData.setFormatted_address(currentAddressName);
                addressData.setGeometry(geometry);
                addressData.isCurrentAddress = true;
                PreferenceHelper.saveObjectSPR(addressData, "KEY_OBJECT_ADDRESS", appContext);
                notifyAddressChanged(); // update WIDGET address name
                sendBroadcast(new Intent(BROADCAST_LOCATION_SERVICE_ACTION));
                // The pattern keeps at most four decimals and drops trailing zeros, e.g. 48.137154
                // becomes "48.1372" and 11.5 stays "11.5"; the separator follows the default
                // locale.
                DecimalFormat df = new DecimalFormat("#.####");
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = df.format(lastLocation.getLatitude());
                geoPlace.longitude = df.format(lastLocation.getLongitude());
                geoPlace.full_address_name = currentAddressName;
                geoPlace.short_address_name = areaName;

                GeoPlaceCache.saveGeoPlace(LocationService.this, geoPlace);
                emitter.onNext(true);

            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
        } else {
            // An unparseable or empty response goes down the error path and so ends in the failure
            // broadcast.
            emitter.onError(new NullPointerException(""));
        }

        emitter.onComplete();
    }

    private void onAddressProcessingError(Throwable exception) throws Exception {
        broadcastAddressDetectFailure();
    }

    private static void consumeResult(Object o) throws Exception {
    }

    /**
     * Appends each administrative_area_level_1 long_name and ", " plus each country long_name in
     * component order; e.g. components locality, "Bavaria" (level 1), "Germany" (country) give
     * "Bavaria, Germany".
     */
    private String buildAreaName(AddressLocation address_location) {
        // A null result gives an empty area name.
        if (address_location == null) {
            return "";
        }
        try {
            StringBuilder result = new StringBuilder();
            int i = 0;
            ArrayList<Components> list = address_location.address_components;
            while (i < list.size()) {
                if (list.get(i).types.contains("administrative_area_level_1")) {
                    result.append(list.get(i).long_name);
                }
                if (list.get(i).types.contains("country")) {
                    result.append(", ").append(list.get(i).long_name);
                }
                i++;
            }
            // trim removes whitespace only, so a country without a level-1 area gives ", Germany".
            return result.toString().trim();
        } catch (Exception ex) {
            DebugLog.loge(ex);
            // Any exception while walking the components, such as a null list, falls back to the
            // full formatted address.
            return address_location.getFormatted_address();
        }
    }

    @Override
    public void onFailure(RequestType requestType, int statusCode, String responseBody) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            broadcastAddressDetectFailure();
        }
    }

    private void broadcastAddressDetectFailure() {
        Intent intent = new Intent(BROADCAST_LOCATION_SERVICE_ACTION);
        intent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(intent);
    }

    /**
     * Parses to a JsonObject first, then maps it to CurrentLocation; malformed JSON returns null,
     * which processAddressResponse treats as no results.
     */
    private CurrentLocation parseCurrentLocation(String responseObject) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObj = gson.fromJson(responseObject, JsonObject.class);
            Type type = new TypeToken<CurrentLocation>() {
            }.getType();
            return gson.fromJson(jsonObj, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Marks the lookup pending first, so an interrupted lookup is repeated on the next
     * onConnected.
     */
    public void startAddressLookup() {
        addressRequestPending = true;

        startFetchAddressService();
    }

    /**
     * The receiver and lastLocation travel as intent extras; if enqueueing throws, the HTTP
     * request uses the same lastLocation.
     */
    protected void startFetchAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.garvolix.weathersoft.radarsoft.widgetradar.RECEIVER", resultReceiver);
            intent.putExtra("com.garvolix.weathersoft.radarsoft.widgetradar.LOCATION_DATA_EXTRA", lastLocation);
            FetchAddressIntentService.enqueueWork(appContext, intent);
        } catch (Exception e) {
            // fall back to the reverse geocoding request
            requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    }

    public void notifyAddressChanged() {
        // Widgets are refreshed only when any exist; the ongoing notification is restarted only
        // below Android O.
        if (WidgetOptions.hasWidgets(appContext)) {
            AppUtils.updateAllWidgets(appContext);
        }
        if(AppUtils.isOngoingNotificationEnabled(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            OngoingNotificationService.start(appContext, new Intent());
        }

        // Posted on every call, whether or not widgets or the notification were updated.
        EventBus.getDefault().post(Event.CURRENT_ADDRESS_CHANGED);
    }

    /**
     * 180000 ms between scheduled connect attempts, equal to the request interval set in
     * onConnected.
     */
    protected static final long SCHEDULE_UPDATE_LOCATION = 1000 * 60 * 3; // 3 minutes
    /**
     * The two parts join with no separator, so receivers must match this exact concatenated
     * string.
     */
    private static final String BROADCAST_LOCATION_SERVICE_ACTION = "com.garvolix.weathersoft.radarsoft.widgetradar" + "BROADCAST_LOCATION_SERVICE_ACTION";
}
