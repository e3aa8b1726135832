/*
 * Picks the best last-known position across every location provider the system lists and keeps it
 * until the next collect, while report passes it with its provider name to a ReportSink. collect
 * always clears the previous result first, so a disabled switch, a missing permission or a failed
 * blocking check all lead report to send nothing.
 */
package com.my.tracker.environment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.my.tracker.core.Logger;
import com.my.tracker.core.utils.PermissionChecker;
import com.my.tracker.core.utils.ReportSink;

import java.util.List;

public final class LocationProvider implements EnvironmentProvider {
    /**
     * Set by collect; stays null when no provider had a fix.
     */
    @Nullable
    Location lastLocation;

    @Nullable
    String provider;

    /**
     * volatile so a setEnabled call from another thread is seen by the worker thread running
     * collect.
     */
    private volatile boolean enabled = true;

    LocationProvider() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    @SuppressLint("MissingPermission")
    @WorkerThread
    public void collect(@NonNull Context context) {
        // Cleared before the checks, so a failed check leaves nothing from an earlier run.
        lastLocation = null;
        provider = null;
        // Both fine and coarse location permission must be held.
        if (enabled && PermissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, context) &&
            PermissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context) && !PermissionChecker.isLocationBlocked())
        {
            final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Location bestLoc = null;
                // These seeds are overwritten by the first non-null fix, so their values never
                // take part in a comparison.
                long bestTime = 0;
                float bestAcc = Float.MAX_VALUE;
                String bestProvider = null;
                final List<String> providers = locationManager.getAllProviders();
                // keep the first known location, replace it only by a newer and more accurate one
                for (String provider : providers) {
                    try {
                        Location loc = locationManager.getLastKnownLocation(provider);
                        if (loc != null) {
                            float acc = loc.getAccuracy();
                            long time = loc.getTime();
                            if (bestLoc == null) {
                                bestLoc = loc;
                                bestAcc = acc;
                                bestTime = time;
                                bestProvider = provider;
                            } else if (time > bestTime && acc < bestAcc) {
                                bestLoc = loc;
                                bestAcc = acc;
                                bestTime = time;
                                bestProvider = provider;
                            }
                        }
                    } catch (SecurityException e) {
                        // A provider that still refuses access is logged and skipped; the loop
                        // goes on with the rest.
                        Logger.log("Permission "+ Manifest.permission.ACCESS_COARSE_LOCATION + " or " +
                            Manifest.permission.ACCESS_FINE_LOCATION + " check was positive, but still got security exception on the location provider");
                    }
                }
                if (bestLoc != null) {
                    lastLocation = bestLoc;
                    this.provider = bestProvider;
                }
            }
        }
    }

    @Override
    @WorkerThread
    public void report(@NonNull ReportSink reportSink) {
        if (lastLocation != null) {
            reportSink.report(lastLocation, provider);
        }
    }

    @Override
    @WorkerThread
    public void release(@NonNull Context context) {
    }
}
