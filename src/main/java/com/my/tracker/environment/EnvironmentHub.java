/*
 * Eagerly built singleton that fans each lifecycle call out to the seven environment providers it
 * owns: collect gathers data from a Context, report hands what was gathered to a ReportSink, and
 * release tears each provider down. configure switches only the device, wifi/cell and location
 * providers; the other four have no switch here. collect, release and report are marked for a
 * worker thread and walk the providers in a fixed sequence, with report running the device
 * provider before the wifi/cell one, the reverse of collect and release.
 */
package com.my.tracker.environment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.my.tracker.core.utils.ReportSink;

public final class EnvironmentHub implements EnvironmentProvider {

    /**
     * Created at class load, so getInstance never returns null and needs no locking.
     */
    @NonNull
    private static final EnvironmentHub instance = new EnvironmentHub();

    @NonNull
    private final BatteryProvider batteryProvider = new BatteryProvider();

    @NonNull
    private final NetworkProvider networkProvider = new NetworkProvider();

    @NonNull
    private final SensorProvider sensorProvider = new SensorProvider();

    @NonNull
    private final StorageProvider storageProvider = new StorageProvider();

    @NonNull
    private final LocationProvider locationProvider = new LocationProvider();

    @NonNull
    private final DeviceProvider deviceProvider = new DeviceProvider();

    @NonNull
    private final WifiCellProvider wifiCellProvider = new WifiCellProvider();

    @NonNull
    public static EnvironmentHub getInstance() {
        return instance;
    }

    /**
     * Private so the shared instance is the only one.
     */
    private EnvironmentHub() {
    }

    @Override
    @WorkerThread
    public void release(@NonNull Context context) {
        batteryProvider.release(context);
        networkProvider.release(context);
        sensorProvider.release(context);
        storageProvider.release(context);
        locationProvider.release(context);
        wifiCellProvider.release(context);
        deviceProvider.release(context);
    }

    /**
     * The location and wifi/cell providers read these flags at their next collect, and wifi/cell
     * also checks its flag in report.
     */
    public void configure(boolean enableDevice, boolean enableWifiCell, boolean enableLocation) {
        deviceProvider.setEnabled(enableDevice);
        wifiCellProvider.setEnabled(enableWifiCell);
        locationProvider.setEnabled(enableLocation);
    }

    @Override
    @WorkerThread
    public void collect(@NonNull Context context) {
        batteryProvider.collect(context);
        networkProvider.collect(context);
        sensorProvider.collect(context);
        storageProvider.collect(context);
        locationProvider.collect(context);
        wifiCellProvider.collect(context);
        deviceProvider.collect(context);
    }

    @WorkerThread
    public void report(@NonNull ReportSink reportSink) {
        batteryProvider.report(reportSink);
        networkProvider.report(reportSink);
        sensorProvider.report(reportSink);
        storageProvider.report(reportSink);
        locationProvider.report(reportSink);
        deviceProvider.report(reportSink);
        wifiCellProvider.report(reportSink);
    }
}
