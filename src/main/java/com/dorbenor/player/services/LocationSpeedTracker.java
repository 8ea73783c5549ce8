/*
 * Follows the device's location through Google Play services and turns successive fixes into a
 * smoothed speed and an accumulated distance, which are pushed to a FadeController and then to the
 * TrackerHost. start() builds and connects a GoogleApiClient, and onConnected() then registers a
 * fused-provider callback that feeds each fix into onLocationChanged(). Each fix schedules a
 * 2-second follow-up that asks for the last known location; updateSpeed() recomputes that fix's
 * speed from the previous fix and feeds it back in, so readings keep coming between updates. The
 * distance lives in a static field shared by every instance and is cleared when either consumer
 * returns true, and on stop().
 */
package com.dorbenor.player.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.util.FadeController;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.LinkedBlockingQueue;

public class LocationSpeedTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Metres added since the last reset. Because it is static, every tracker instance adds to and
     * clears the same total.
     */
    static private double totalDistance = 0;
    private final TrackerHost host;
    private final FadeController fadeController;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location currentLocation;
    private Location lastLocation;
    /**
     * Window of recent speeds averaged in updateDistanceAndSpeed, holding at most max(1,
     * getFadeSteps()) entries.
     */
    private LinkedBlockingQueue<Double> speedSamples;
    private double currentSpeed;
    /**
     * Factor applied to Location.getSpeed() in onLocationChanged. start() sets it to 1 when the
     * controller is playing and to 3.6, the metres-per-second to kilometres-per-hour factor,
     * otherwise.
     */
    private double speedMultiplier = 3.0;
    private Handler handler;
    /**
     * The pending follow-up poll, kept so the next fix can cancel it before posting a new one.
     */
    private Runnable delayedUpdateTask;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private Location previousLocation;
    /**
     * Speeds computed by updateSpeed from pairs of fixes, holding at most getFadeSteps() + 3
     * values.
     */
    private LinkedBlockingQueue<Double> polledSpeeds;
    private LocationManager locationManager;
    private boolean gpsEnabled;
    private long startTime;

    LocationSpeedTracker(TrackerHost host, FadeController fadeController) {
        this.speedSamples = new LinkedBlockingQueue<>();
        this.startTime = System.currentTimeMillis();
        this.polledSpeeds = new LinkedBlockingQueue<>();
        this.host = host;
        this.fadeController = fadeController;
    }

    private double toRadians(double deg) {
        return (deg * Math.PI) / 180.0;
    }

    /**
     * Returns the great-circle distance between two points given in degrees, in statute miles
     * unless unit is "K" for kilometres or "N" for nautical miles; any other unit string leaves
     * miles.
     */
    private double distanceBetween(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        // This is the spherical law of cosines. Rounding can push the value slightly above 1 for
        // identical points, so it is capped at 1 for acos.
        double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta));
        dist = Math.acos(Math.min(1, dist));
        dist = toDegrees(dist);
        // The central angle in degrees times 60 gives nautical miles, and times 1.1515 gives
        // statute miles: one degree gives about 69.09 miles, or about 111.2 km with "K".
        dist = dist * 60 * 1.1515;
        if ("K".equalsIgnoreCase(unit)) {
            dist = dist * 1.609344;
        } else if ("N".equalsIgnoreCase(unit)) {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    private double toDegrees(double rad) {
        return (rad * 180.0) / Math.PI;
    }

    /**
     * Gives a polled fix a speed of its own: the distance from previousLocation over the time
     * between them, averaged with recent polled values, written into the fix, which is then
     * handled like a normal update. Nothing happens before a first fix has been handled.
     */
    private void updateSpeed(Location location) {
        if (previousLocation != null && location != null) {
            long diff = location.getTime() - previousLocation.getTime();
            // A fix that is not newer than the previous one gives no speed.
            if (diff <= 0) {
                return;
            }
            // The distance is in kilometres and diff is in milliseconds, so 1000000 / diff turns
            // it into metres per second. For example, 0.025 km over 2500 ms gives 10.
            double speed = 1000000 * distanceBetween(previousLocation.getLatitude(), previousLocation.getLongitude(), location.getLatitude(), location.getLongitude(), "K") / diff;
            polledSpeeds.add(speed);
            // With 5 fade steps the window keeps, and averages, the last 8 polled speeds.
            if (polledSpeeds.size() > fadeController.getFadeSteps() + 3) {
                polledSpeeds.poll();
            }
            double totalSpeed = 0;
            for (double val : polledSpeeds) {
                totalSpeed += val;
            }
            // The average replaces the fix's own speed, so onLocationChanged then scales it by
            // speedMultiplier like any other reading.
            location.setSpeed((float) (totalSpeed / polledSpeeds.size()));

            onLocationChanged(location);
        }
    }

    /**
     * Asks for high-accuracy fixes every 2 s and accepts them as often as every 1 s.
     * checkLocationSettings() uses the same request, so it expects start() to have run first.
     */
    private void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    // Stops location updates without disconnecting the GoogleApiClient. Before the client has
    // connected, none were requested.
    private void stopLocationUpdates() {
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        totalDistance = 0;
    }


    /**
     * Runs only while tracking, with a client and coarse location permission; a null last location
     * is dropped.
     */
    private void requestLastLocation() {
        if (!isTracking()) {
            return;
        }
        if (fusedLocationClient != null && ActivityCompat.checkSelfPermission(host.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {

                @Override
                public void onComplete(Task<Location> task) {
                    Location location = task.getResult();
                    if (location != null) {
                        updateSpeed(location);
                    }
                }
            });
        }
    }

    /**
     * Adds the step from lastLocation to currentLocation to the shared total, smooths
     * currentSpeed, and passes both to the fade controller and then to the host. If the controller
     * returns true, the total is cleared before the host sees it. lastLocation then moves forward
     * so the next step starts from this fix.
     */
    private void updateDistanceAndSpeed() {
        float distance = lastLocation.distanceTo(currentLocation);

        // Steps of 1 m or less are not counted.
        if (distance > 1) {
            totalDistance += distance;
        }
        speedSamples.add(currentSpeed);
        // Speeds are smoothed by a moving average over the last getFadeSteps() samples, and at
        // least the newest one.
        if (speedSamples.size() > Math.max(1, fadeController.getFadeSteps())) {
            speedSamples.poll();
        }

        double totalSpeed = 0;
        for (double val : speedSamples) {
            totalSpeed += val;
        }
        // For example, samples 10, 12 and 14 give 12. The next fix overwrites this with its raw
        // scaled speed before it is averaged in.
        currentSpeed = totalSpeed / speedSamples.size();
        if (fadeController.updateVolume(currentSpeed, totalDistance)) {
            totalDistance = 0;
        }
        if (host.onSpeedChange(currentSpeed, totalDistance)) {
            totalDistance = 0;
        }
        lastLocation = currentLocation;
    }

    /**
     * Does nothing while already tracking. Connecting is asynchronous: updates are requested only
     * when onConnected() runs, which reads the gpsEnabled value set here.
     */
    public void start() {
        if (isTracking()) {
            return;
        }
        speedMultiplier = fadeController.isPlaying() ? 1 : 3.6;
        createLocationRequest();
        apiClient = new GoogleApiClient.Builder(host.getContext()).
                addApi(LocationServices.API).
                addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).
                build();
        apiClient.connect();

        fadeController.setContext(host.getContext());
        gpsEnabled = isLocationEnabled(host.getContext());
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Checks the device settings against the request and reports the result through callback.
     * Success passes whether GPS hardware is present. A resolvable failure shows the system dialog
     * with request code 111, whose result goes to the activity and not to callback. An
     * unresolvable failure, or a dialog that cannot be sent, gives false. Both listeners are
     * scoped to activity.
     */
    public void checkLocationSettings(Activity activity, TaskCallback callback) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(host.getContext())
                        .checkLocationSettings(builder.build());

        result.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {

            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                callback.onComplete(locationSettingsResponse.getLocationSettingsStates().isGpsPresent());
            }
        });
        result.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        ((ResolvableApiException) e).startResolutionForResult(activity, 111);
                    } catch (IntentSender.SendIntentException sendEx) {
                        callback.onComplete(false);

                        // If the dialog cannot be sent, opens the system location settings screen
                        // as well.
                        Intent callGPSSettingIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(callGPSSettingIntent);
                    }
                } else {
                    callback.onComplete(false);
                }
            }
        });
    }

    /**
     * Handles every fix, whether it comes from the fused callback or from updateSpeed(). It scales
     * the speed, restarts the 2-second poll while tracking, updates distance and speed, and saves
     * the fix as previousLocation for the next polled speed.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }

        // The first fix becomes its own starting point, so its step distance is 0.
        if (lastLocation == null) {
            lastLocation = location;
        }
        currentLocation = location;
        currentSpeed = location.getSpeed() * speedMultiplier;

        if (handler == null) {
            // Created on first use and bound to the looper of the thread that delivers fixes.
            handler = new Handler();
        }
        if (delayedUpdateTask != null) {
            // Cancelling first keeps one follow-up pending at most. If fixes stop, the chain keeps
            // polling until the last location is no newer than previousLocation; then
            // updateSpeed() returns early and no new task is posted.
            handler.removeCallbacks(delayedUpdateTask);
        }
        if (isTracking()) {
            delayedUpdateTask = new Runnable() {
                @Override
                public void run() {
                    requestLastLocation();
                }
            };
            handler.postDelayed(delayedUpdateTask, 2_000);
        }
        updateDistanceAndSpeed();
        previousLocation = location;
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(host.getContext());
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if (locationResult == null) {
                        return;
                    }
                    // A single result can carry several fixes; each is handled in order.
                    for (Location location : locationResult.getLocations()) {
                        LocationSpeedTracker.this.onLocationChanged(location);
                    }
                }
            }, Looper.myLooper());
        } catch (SecurityException se) {
            se.printStackTrace();
        }
        if (gpsEnabled) {

            if (locationManager == null) {
                locationManager = (LocationManager) host.getContext().getSystemService(Context.LOCATION_SERVICE);
            }
            if (ActivityCompat.checkSelfPermission(host.getContext(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(host.getContext(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            }

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    public void refreshTracking(boolean value) {
        isTracking();
    }

    /**
     * From KitKat on, reads LOCATION_MODE, and a failed read counts as off. Before that, location
     * is on when the allowed-providers setting is non-empty.
     */
    public boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Guards start(), stop() and the follow-up polling. A client that is still connecting counts
     * as tracking, so calling start() twice before the connection completes builds only one
     * client.
     */
    public boolean isTracking() {
        // Tracking counts as active when the fade controller reports engaged, even if no client exists.
        return fadeController.isEngaged() || (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting()));
    }

    /**
     * Does nothing unless isTracking() is true. Otherwise it removes updates, disconnects the
     * client, clears the shared total and the location pair, and resets the fade controller.
     */
    public void stop() {
        if (!isTracking()) {
            return;
        }

        stopLocationUpdates();
        // A client that is still connecting is disconnected too, so it requests no updates later.
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.disconnect();
        }


        // With lastLocation cleared, the next session's first fix starts with a zero step.
        lastLocation = null;
        currentLocation = null;
        totalDistance = 0;
        fadeController.reset();
    }

    /**
     * getContext() serves the client, the permission checks and the settings check.
     * onSpeedChange() gets each smoothed speed with the running distance and returns true to clear
     * that distance.
     */
    public interface TrackerHost {
        LocationSpeedTracker getTracker();

        boolean onTrackingChanged(boolean value);

        boolean onSpeedChange(double speed, double distance);

        Context getContext();
    }
}
