// Stand-in for Google Play services' fused location, which cannot run here: the host hands it each
// fix with deliver(Location); it passes the fix to the callbacks that requestLocationUpdates
// registered, on their loopers, and getLastLocation() answers with the newest fix it was handed.
package playservices;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocation {
    private static final Map<LocationCallback, Looper> callbacks = new LinkedHashMap<>();
    private static Location lastLocation;

    /** A new fix: the newest known location, then handed to each registered callback. */
    public static void deliver(final Location location) {
        lastLocation = location;
        for (final Map.Entry<LocationCallback, Looper> entry : callbacks.entrySet()) {
            new Handler(entry.getValue()).post(new Runnable() {
                @Override
                public void run() {
                    entry.getKey().onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            });
        }
    }

    /** A fix that the provider knows, while no update has reached the callbacks yet. */
    public static void setLastLocation(Location location) {
        lastLocation = location;
    }

    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(lastLocation);
    }

    /**
     * The request's interval and priority are ignored here: each delivered fix is posted at once,
     * where Play services paces updates by the request.
     */
    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        callbacks.put(callback, looper != null ? looper : Looper.myLooper());
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        callbacks.remove(callback);
        return Tasks.forResult(null);
    }

    @Resetter
    public static void reset() {
        callbacks.clear();
        lastLocation = null;
    }
}
