/*
 * Refreshes the weather for one widget address on demand. onHandleWork reads ADDRESS_ID from an
 * intent that carries the widget-refresh key, loads that Address and calls refreshAddress.
 * refreshAddress sets refreshing and then finishes early, starts an IP-based location lookup, or
 * posts a WeatherFetcher request. Responses arrive in onSuccess, are parsed on an RxJava io thread
 * and handled on the main thread, where the address is marked succeeded or failed in
 * WidgetAddressStore. The paths that complete call finishRefresh, which clears refreshing, ends
 * the address's refreshing mark, redraws all widgets and stops the service; otherwise the
 * two-minute timeout in the onHandleWork loop calls it.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestCallback;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.WeatherFetcher;
import com.garvolix.weathersoft.radarsoft.widgetradar.network.LocationIpHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.PermissionChecker;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.LocationNetwork;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Geometry;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WidgetAddressStore;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetService extends JobIntentService implements RequestCallback {
    /**
     * Created in onCreate with this service as its callback.
     */
    private LocationIpHelper loader;
    /**
     * Created with this service as its callback; refreshAddress sets the address name on it before
     * each fetch.
     */
    private WeatherFetcher requester;
    private Address address;
    /**
     * Used as the key for success and failure marks, whereas finishRefresh derives its key from
     * the address field.
     */
    private String addressId = "";
    private Handler handler = new Handler();
    private Context context;
    /**
     * Set at the start of refreshAddress and cleared only in finishRefresh; while it is false,
     * onSuccess drops responses.
     */
    private volatile boolean refreshing = false;
    /**
     * Taken at the start of each job with extras, and used by the loop in onHandleWork to measure
     * the two-minute limit.
     */
    private long startTime = 0L;

    public static void start(Context context, Intent intent) {
        try {
            // Uses job id 114.
            enqueueWork(context, WidgetService.class, 114, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        loader = new LocationIpHelper(this);
        requester = new WeatherFetcher(this);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A job without extras does nothing and returns at once.
        if (intent.getExtras() != null) {
            try {
                startTime = System.currentTimeMillis();
                Bundle extras = intent.getExtras();

                if (extras.containsKey("com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_REFRESH")) {
                    addressId = extras.getString("ADDRESS_ID");
                    address = ApplicationModules.getAddressById(context, addressId);
                    // Only a null id is rejected here; a null address still reaches
                    // refreshAddress, which finishes it after 1.5 s.
                    if (addressId != null) {
                        refreshAddress(address);
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Example: once 120000 ms have passed since startTime, finishRefresh runs on this
            // worker thread and clears the flag, which ends the loop.
            while (refreshing) {
                if (System.currentTimeMillis() - startTime >= 2 * 60 * 1000L) { // 2 minutes timeout
                    DebugLog.loge("TIME_OUT");
                    finishRefresh();
                }
            }
        }
    }

    private void finishRefresh() {
        try {
            DebugLog.loge("Address: " + ApplicationModules.getAddressId(address));
            refreshing = false;
            WidgetAddressStore.finishRefreshing(ApplicationModules.getAddressId(address));
            AppUtils.updateAllWidgets(context);
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshAddress(Address address) {
        // Set first so onSuccess accepts responses and onHandleWork keeps waiting.
        refreshing = true;

        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            // In this case no success or failure mark is set; the address's refreshing mark is
            // simply ended after 1.5 s.
            handler.postDelayed(() -> finishRefresh(), 1500L);
            return;
        }

        DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());

        if (!AppUtils.canRefreshWidgets(context)) {
            // When refreshing is not allowed, this finishes immediately on the calling thread,
            // without the delay used by the other paths.
            finishRefresh();
            return;
        }

        // LocationService is started on its own with permission and location enabled, and the
        // refresh does not wait for it. A failure to start it is only printed.
        if (PermissionChecker.getInstance().hasLocationPermission(context)
                && AppUtils.isLocationEnabled(context)) {
            try {
                Intent serviceIntent = new Intent(context, LocationService.class);
                context.startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The current-location entry without coordinates is resolved by IP first. The lookup
        // result comes back through onSuccess as CURRENT_LOCATION_IP.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            handler.post(() -> startLoader());
        } else {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));

            // If either coordinate is zero, this returns with refreshing still true, so only the
            // two-minute timeout ends the job.
            if (lat == 0 || lng == 0) {
                return;
            }

            // 30 * 60 * 1000 = 1800000 ms. For example, data updated 20 minutes ago finishes after
            // 3 s without a request.
            if (weather != null && (System.currentTimeMillis() - weather.getUpdatedTime() < 30 * 60 * 1000L)) {
                handler.postDelayed(() -> finishRefresh(), 3000);
                return;
            }

            requester.setAddressName(address.getFormatted_address());
            handler.post(() -> requestWeather(lat, lng));
        }
    }

    private void startLoader() {
        loader.requestLocation(context);
    }

    private void requestWeather(double latitude, double longitude) {
        requester.fetchWeather(latitude, longitude, 0);
    }

    @SuppressLint("CheckResult")
    private void handleWeatherResponse(String response) {
        // Parsing and saving run on an io thread and the result is delivered on the main thread.
        // The returned Disposable is discarded, which is why CheckResult is suppressed.
        Observable.create((ObservableOnSubscribe<Object>) subscriber -> processWeatherData(response, subscriber))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onWeatherResult(result),
                        error -> onWeatherError(error));
    }

    /**
     * Emits true after saving and false when parsing yields null. onComplete after onError is
     * ignored by RxJava once the stream has terminated.
     */
    private void processWeatherData(String response, ObservableEmitter<Object> subscriber) throws Exception {
        try {
            WeatherEntity weather = AppUtils.parseWeatherEntity(response);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                // The data is stored under the id of the address field set in onHandleWork, not
                // under the address resolved by an IP lookup.
                ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), weather);
                subscriber.onNext(true);
            } else {
                subscriber.onNext(false);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            subscriber.onError(e);
        }
        subscriber.onComplete();
    }

    /**
     * After the mark is recorded, finishRefresh waits 1 s.
     */
    private void onWeatherResult(Object result) throws Exception {
        Boolean success = (Boolean) result;
        if (success) {
            WidgetAddressStore.setRefreshSucceeded(addressId);
        } else {
            WidgetAddressStore.setRefreshFailed(addressId);
        }
        handler.postDelayed(() -> finishRefresh(), 1000L);
    }

    private void onWeatherError(Throwable error) throws Exception {
        WidgetAddressStore.setRefreshFailed(addressId);
        handler.postDelayed(() -> finishRefresh(), 1000L);
    }

    @SuppressLint("CheckResult")
    private void handleLocationResponse(String response) {
        // Uses the same io-to-main pattern as handleWeatherResponse, here for the IP location
        // response.
        Observable.create((ObservableOnSubscribe<Object>) subscriber -> resolveCurrentLocation(response, subscriber))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onLocationResolved(result),
                        error -> onLocationError(error));
    }

    /**
     * Example: a null city with a country C gives the formatted address ",C". If parsing returned
     * null, the inner catch sets the current-location label and leaves the geometry null, so
     * onLocationResolved reports a failure.
     */
    private void resolveCurrentLocation(String response, ObservableEmitter<Object> subscriber) throws Exception {
        try {
            LocationNetwork location = parseLocationJson(response);
            Address address = new Address();
            address.isCurrentAddress = true;

            try {
                address.setFormatted_address(
                        String.format("%s,%s",
                                location.getCity() == null ? "" : location.getCity(),
                                location.getCountry()));
                address.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                // The address is saved to preferences only when the name and the geometry were
                // both built without error.
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
            } catch (Exception e) {
                address.setFormatted_address(context.getString(R.string.txt_current_location));
            }
            subscriber.onNext(address);
        } catch (Exception e) {
            DebugLog.loge(e);
            subscriber.onError(e);
        }
        subscriber.onComplete();
    }

    private void onLocationResolved(Object result) throws Exception {
        Address address = (Address) result;
        if (address.getGeometry() == null) {
            refreshWidgetState();
            return;
        }
        // The resolved address now has geometry, so refreshAddress takes the weather branch
        // instead of starting another lookup.
        refreshAddress(address);
    }

    private void onLocationError(Throwable error) throws Exception {
        refreshWidgetState();
    }

    /**
     * Marks the widget's address as failed and finishes after 1 s; both the location failure path
     * and the request failure path use this.
     */
    private void refreshWidgetState() {
        WidgetAddressStore.setRefreshFailed(addressId);
        handler.postDelayed(() -> finishRefresh(), 1000L);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // Drops responses that arrive after finishRefresh has already ended the refresh.
        if (!refreshing) {
            return;
        }

        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            handleWeatherResponse(response);
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            handleLocationResponse(response);
        }
    }

    /**
     * Parses the text into a JsonObject first and then maps that object to LocationNetwork. Any
     * error returns null.
     */
    private LocationNetwork parseLocationJson(String jsonString) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(jsonString, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onFailure(RequestType requestType, int errorCode, String errorMessage) {
        // Every failure, whatever the request type, marks the address as failed and finishes after
        // 1 s.
        DebugLog.loge("\nTAG: " + requestType + "\naddress_id: " + addressId);
        refreshWidgetState();
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }
}
