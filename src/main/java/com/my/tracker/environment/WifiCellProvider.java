/*
 * Gathers the current wifi connection, the strongest scanned access points and the registered cell
 * towers, then hands all three to a ReportSink. collect runs two independent steps, each behind
 * its own permission check: WifiSnapshot reads the wifi service and collectWifi turns it into
 * WifiNetwork objects, while CellCollector reads the telephony service into CellRecord objects.
 * The results live in three fields shared between collect and report, so report sends whatever the
 * last collect left there. Integer.MAX_VALUE marks any cell field that was not filled.
 */
package com.my.tracker.environment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.my.tracker.core.Logger;
import com.my.tracker.core.utils.PermissionChecker;
import com.my.tracker.core.utils.ReportSink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class WifiCellProvider implements EnvironmentProvider {

    /**
     * volatile so setEnabled from another thread is seen by collect and report on the worker
     * thread.
     */
    private volatile boolean enabled = true;

    /**
     * Null before the first collect, when wifi is off, when no connection info was returned, or
     * after collecting while disabled.
     */
    @Nullable
    WifiNetwork currentWifi;

    /**
     * Null when no cell data could be read.
     */
    @Nullable
    ArrayList<CellRecord> cellRecords;

    /**
     * Cleared and refilled in place rather than replaced, so the same list object is passed to
     * every report.
     */
    @NonNull
    final ArrayList<WifiNetwork> wifiList = new ArrayList<>();

    WifiCellProvider() {
    }

    @SuppressLint("HardwareIds")
    private void collectWifi(@NonNull Context context) {
        // The snapshot does all the wifi service calls and catches the security failure itself,
        // before the fields are reset.
        final WifiSnapshot snapshot = new WifiSnapshot(context);
        wifiList.clear();
        currentWifi = null;

        if (snapshot.connectionInfo != null) {
            final String bssid = snapshot.connectionInfo.getBSSID();
            // Null BSSID and SSID become empty strings, so the log line and the WifiNetwork hold
            // no null.
            final String bssidStr = bssid != null ? bssid : "";
            final int linkSpeed = snapshot.connectionInfo.getLinkSpeed();
            final int networkId = snapshot.connectionInfo.getNetworkId();
            final int rssi = snapshot.connectionInfo.getRssi();
            final String ssid = snapshot.connectionInfo.getSSID();
            final String ssidStr = ssid != null ? ssid : "";
            currentWifi = new WifiNetwork();
            currentWifi.ssid = ssidStr;
            currentWifi.bssid = bssidStr;
            currentWifi.rssi = rssi;
            currentWifi.networkId = networkId;
            currentWifi.linkSpeed = linkSpeed;
            Logger.log("current wifi: " + bssidStr + "," + ssidStr + "," + rssi + "," + networkId + "," + linkSpeed);
        }

        if (snapshot.scanResults != null) {
            // index counts only the kept results and starts at 1, so index < 6 keeps at most five;
            // because the snapshot sorted the list strongest first, these are the highest levels,
            // e.g. levels -80, -45, -60 are kept as -45, -60, -80.
            int index = 1;
            for (ScanResult scanResult : snapshot.scanResults) {
                if (index < 6) {
                    Logger.log("" + scanResult.level);
                    final String bssid = scanResult.BSSID;
                    final String bssidStr = bssid != null ? bssid : "";
                    final String ssid = scanResult.SSID;
                    final String ssidStr = ssid != null ? ssid : "";
                    final WifiNetwork wifi = new WifiNetwork();
                    wifi.ssid = ssidStr;
                    wifi.bssid = bssidStr;
                    // Scan entries fill only ssid, bssid and level; rssi, networkId and linkSpeed
                    // stay 0.
                    wifi.level = scanResult.level;
                    wifiList.add(wifi);
                    Logger.log("wifi"+index+": " + bssidStr + "," + ssidStr + "," + scanResult.level);
                    index++;
                }
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    @WorkerThread
    public void collect(@NonNull Context context) {
        // Disabling wipes all three results, so a report right after re-enabling sends empty data
        // rather than values from before.
        if (!enabled) {
            cellRecords = null;
            currentWifi = null;
            wifiList.clear();
        } else {
            // Each step has its own permission check; when one is missing that step is skipped and
            // its fields keep the values from the previous collect.
            if (PermissionChecker.hasPermission(Manifest.permission.ACCESS_WIFI_STATE, context)) {
                collectWifi(context);
            }
            if (PermissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context)) {
                collectCells(context);
            }
        }
    }

    private void collectCells(@NonNull Context context) {
        // CellCollector catches any Throwable while reading, so this assignment is reached even
        // when the telephony calls fail; the result may be null.
        cellRecords = null;
        final CellCollector cellCollector = new CellCollector(context);
        cellRecords = cellCollector.cells;
    }

    @Override
    @WorkerThread
    public void release(@NonNull Context context) {
    }

    @Override
    @WorkerThread
    public void report(@NonNull ReportSink reportSink) {
        // A disabled provider reports nothing at all; an enabled one reports even when cellRecords
        // or currentWifi is null.
        if (enabled) {
            reportSink.report(cellRecords, currentWifi, wifiList);
        }
    }

    /**
     * Reads the wifi service once at construction and keeps the connection info and the sorted
     * scan list; either stays null when wifi is off, the service is missing, or access is refused.
     */
    private static class WifiSnapshot {
        @Nullable
        final WifiInfo connectionInfo;
        @Nullable
        final List<ScanResult> scanResults;

        @NonNull
        final Comparator<ScanResult> levelComparator = new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult a, ScanResult b) {
                return b.level < a.level ? -1 : b.level == a.level ? 0 : 1;
            }
        };

        @SuppressLint("MissingPermission")
        WifiSnapshot(@NonNull Context context) {
            WifiInfo connectionInfo = null;
            List<ScanResult> scanResults = null;
            try {
                final WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A missing service or disabled wifi leaves both fields null.
                if (wifiManager != null && wifiManager.isWifiEnabled()) {
                    connectionInfo = wifiManager.getConnectionInfo();
                    // From Android N on, scan results are read only when at least one location
                    // permission is held; without both, the scan list stays null while the
                    // connection info is still kept.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !PermissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, context) &&
                        !PermissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context))
                    {
                        // skip wifiManager.getScanResults()
                    } else {
                        scanResults = wifiManager.getScanResults();
                        if (scanResults != null) {
                            // Sorting changes the list returned by the wifi manager in place.
                            Collections.sort(scanResults, levelComparator);
                        }
                    }
                }
            } catch (SecurityException e) {
                Logger.log("Permission " + Manifest.permission.ACCESS_WIFI_STATE + " check was positive, but still got security exception on the wifi provider");
            }
            // Assigned after the try, so a security failure part way keeps whatever was read
            // before it, e.g. connection info without scan results.
            this.connectionInfo = connectionInfo;
            this.scanResults = scanResults;
        }
    }

    /**
     * Reads the registered cells once at construction; any Throwable is logged and cells keeps
     * whatever was assigned before it.
     */
    private static class CellCollector {
        @Nullable
        final ArrayList<CellRecord> cells;

        CellCollector(@NonNull Context context) {
            ArrayList<CellRecord> cellRecords = null;
            try {
                final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // getAllCellInfo is read only from JELLY_BEAN_MR1 on; below Q coarse
                    // permission suffices, from Q on fine permission is required.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            if (PermissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context)) {
                                cellRecords = readCells(telephonyManager);
                            }
                        } else {
                            if (PermissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, context)) {
                                cellRecords = readCells(telephonyManager);
                            }
                        }
                    }
                    // Falls back to the single-cell query when the list is missing or empty, for
                    // example below JELLY_BEAN_MR1, on Q and later with only coarse permission, or
                    // when no listed cell is registered.
                    if ((cellRecords == null || cellRecords.isEmpty()) &&
                        (PermissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, context) ||
                         PermissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context)))
                    {
                        cellRecords = readGsmLocation(telephonyManager);
                    }
                }
            } catch (Throwable t) {
                Logger.log("Environment provider exception ", t);
            }
            this.cells = cellRecords;
        }

        @SuppressLint("MissingPermission")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Nullable
        private static ArrayList<CellRecord> readCells(@NonNull TelephonyManager telephonyManager) {
            ArrayList<CellRecord> list = null;
            // A null list from the service gives a null result; a non-null one gives a list, empty
            // when no cell is registered or no type matches.
            final List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            if (cellInfos != null) {
                list = new ArrayList<>();
                for (CellInfo info : cellInfos) {
                    // Only cells the device is registered on are kept; neighbouring cells are
                    // dropped.
                    if (info.isRegistered()) {
                        CellRecord cellRecord = null;
                        if (info instanceof CellInfoLte) {
                            final CellInfoLte cellInfo = (CellInfoLte)info;
                            final CellIdentityLte cellIdentity = cellInfo.getCellIdentity();
                            final CellSignalStrengthLte cellSignalStrength = cellInfo.getCellSignalStrength();
                            // The CDMA-only fields are never set here and keep Integer.MAX_VALUE,
                            // as does earfcn before N.
                            cellRecord = new CellRecord("lte");
                            cellRecord.cid = cellIdentity.getCi();
                            cellRecord.lac = Integer.MAX_VALUE; // not supported
                            cellRecord.mcc = cellIdentity.getMcc();
                            cellRecord.mnc = cellIdentity.getMnc();
                            cellRecord.signalLevel = cellSignalStrength.getLevel();
                            cellRecord.dbm = cellSignalStrength.getDbm();
                            cellRecord.asuLevel = cellSignalStrength.getAsuLevel();
                            cellRecord.timingAdvance = cellSignalStrength.getTimingAdvance();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                cellRecord.earfcn = cellIdentity.getEarfcn();
                            }
                            cellRecord.bsic = Integer.MAX_VALUE; // not supported
                            cellRecord.psc = Integer.MAX_VALUE; // not supported
                            cellRecord.tac = cellIdentity.getTac();
                        } else if (info instanceof CellInfoGsm) {
                            final CellInfoGsm cellInfo = (CellInfoGsm)info;
                            final CellIdentityGsm cellIdentity = cellInfo.getCellIdentity();
                            final CellSignalStrengthGsm cellSignalStrength = cellInfo.getCellSignalStrength();
                            cellRecord = new CellRecord("gsm");
                            cellRecord.cid = cellIdentity.getCid();
                            cellRecord.lac = cellIdentity.getLac();
                            cellRecord.mcc = cellIdentity.getMcc();
                            cellRecord.mnc = cellIdentity.getMnc();
                            cellRecord.signalLevel = cellSignalStrength.getLevel();
                            cellRecord.dbm = cellSignalStrength.getDbm();
                            cellRecord.asuLevel = cellSignalStrength.getAsuLevel();
                            // timingAdvance is read from O on and bsic from N on; before those
                            // levels they stay Integer.MAX_VALUE.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                cellRecord.timingAdvance = cellSignalStrength.getTimingAdvance();
                            } else {
                                cellRecord.timingAdvance = Integer.MAX_VALUE; // not supported
                            }
                            cellRecord.earfcn = Integer.MAX_VALUE; // not supported
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                cellRecord.bsic = cellIdentity.getBsic();
                            }
                            cellRecord.psc = cellIdentity.getPsc();
                            cellRecord.tac = Integer.MAX_VALUE; // not supported
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && info instanceof CellInfoWcdma) {
                            final CellInfoWcdma cellInfo = (CellInfoWcdma)info;
                            final CellIdentityWcdma cellIdentity = cellInfo.getCellIdentity();
                            final CellSignalStrengthWcdma cellSignalStrength = cellInfo.getCellSignalStrength();
                            cellRecord = new CellRecord("wcdma");
                            cellRecord.cid = cellIdentity.getCid();
                            cellRecord.lac = cellIdentity.getLac();
                            cellRecord.mcc = cellIdentity.getMcc();
                            cellRecord.mnc = cellIdentity.getMnc();
                            cellRecord.signalLevel = cellSignalStrength.getLevel();
                            cellRecord.dbm = cellSignalStrength.getDbm();
                            cellRecord.asuLevel = cellSignalStrength.getAsuLevel();
                            cellRecord.timingAdvance = Integer.MAX_VALUE; // not supported
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                cellRecord.earfcn = cellIdentity.getUarfcn();
                            }
                            cellRecord.bsic = Integer.MAX_VALUE; // not supported
                            cellRecord.psc = cellIdentity.getPsc();
                            cellRecord.tac = Integer.MAX_VALUE; // not supported
                        } else if (info instanceof CellInfoCdma) {
                            final CellInfoCdma cellInfo = (CellInfoCdma)info;
                            final CellIdentityCdma cellIdentity = cellInfo.getCellIdentity();
                            final CellSignalStrengthCdma cellSignalStrength = cellInfo.getCellSignalStrength();
                            cellRecord = new CellRecord("cdma");
                            cellRecord.cdmaNetworkId = cellIdentity.getNetworkId();
                            cellRecord.cdmaSystemId = cellIdentity.getSystemId();
                            cellRecord.basestationId = cellIdentity.getBasestationId();
                            cellRecord.latitude = cellIdentity.getLatitude();
                            cellRecord.longitude = cellIdentity.getLongitude();
                            cellRecord.cdmaLevel = cellSignalStrength.getCdmaLevel();
                            cellRecord.signalLevel = cellSignalStrength.getLevel();
                            cellRecord.evdoLevel = cellSignalStrength.getEvdoLevel();
                            cellRecord.asuLevel = cellSignalStrength.getAsuLevel();
                            cellRecord.cdmaDbm = cellSignalStrength.getCdmaDbm();
                            cellRecord.dbm = cellSignalStrength.getDbm();
                            cellRecord.evdoDbm = cellSignalStrength.getEvdoDbm();
                            cellRecord.evdoEcio = cellSignalStrength.getEvdoEcio();
                            cellRecord.cdmaEcio = cellSignalStrength.getCdmaEcio();
                            cellRecord.evdoSnr = cellSignalStrength.getEvdoSnr();
                        }
                        // Registered cells of any other type leave cellRecord null and are
                        // skipped.
                        if (cellRecord != null) {
                            list.add(cellRecord);
                        }
                    }
                }
            }
            return list;
        }

        @SuppressLint("MissingPermission")
        @Nullable
        private static ArrayList<CellRecord> readGsmLocation(@NonNull TelephonyManager telephonyManager) {
            ArrayList<CellRecord> results = null;
            final CellLocation cellLocation = telephonyManager.getCellLocation();
            // Only a GSM location gives a result; any other kind, or none, returns null.
            if (cellLocation instanceof GsmCellLocation) {
                results = new ArrayList<>();
                final GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;
                final CellRecord cellRecord = new CellRecord("gsm");
                // The record is added before its fields are set, so it is returned even when the
                // operator code cannot be parsed.
                results.add(cellRecord);
                cellRecord.cid = gsmCellLocation.getCid();
                cellRecord.lac = gsmCellLocation.getLac();
                final String operator = telephonyManager.getNetworkOperator();
                // The operator string is split as three characters of mcc and the rest as mnc:
                // 12345 gives mcc 123 and mnc 45, and 12307 gives mnc 7 as parseInt drops the
                // leading zero. A string shorter than three characters or with non-digits throws,
                // is ignored, and leaves the failing field and any after it at Integer.MAX_VALUE.
                if (!TextUtils.isEmpty(operator)) {
                    try {
                        cellRecord.mcc = Integer.parseInt(operator.substring(0, 3));
                        cellRecord.mnc = Integer.parseInt(operator.substring(3));
                    } catch (Throwable ignored) {}
                }
                Logger.log("current cell: " + cellRecord.cid + "," + cellRecord.lac + "," + cellRecord.mcc + "," + cellRecord.mnc);
            }
            return results;
        }
    }

    /**
     * Holds one wifi entry; the connected network fills rssi, networkId and linkSpeed, a scan
     * entry fills level, and the rest stay 0.
     */
    public static class WifiNetwork {
        @Nullable
        public String ssid;

        @Nullable
        public String bssid;

        public int rssi;
        public int networkId;
        public int linkSpeed;
        public int level;
    }

    /**
     * One cell; every numeric field starts at Integer.MAX_VALUE, which marks a value that was not
     * read for this radio type.
     */
    public static class CellRecord {
        public int cid = Integer.MAX_VALUE;
        public int lac = Integer.MAX_VALUE;
        public int mcc = Integer.MAX_VALUE;
        public int mnc = Integer.MAX_VALUE;
        public int signalLevel = Integer.MAX_VALUE;
        public int dbm = Integer.MAX_VALUE;
        public int asuLevel = Integer.MAX_VALUE;
        public int timingAdvance = Integer.MAX_VALUE;
        public int earfcn = Integer.MAX_VALUE;
        public int bsic = Integer.MAX_VALUE;
        public int psc = Integer.MAX_VALUE;
        public int tac = Integer.MAX_VALUE;
        public int cdmaNetworkId = Integer.MAX_VALUE;
        public int cdmaSystemId = Integer.MAX_VALUE;
        public int basestationId = Integer.MAX_VALUE;
        public int latitude = Integer.MAX_VALUE;
        public int longitude = Integer.MAX_VALUE;
        public int cdmaLevel = Integer.MAX_VALUE;
        public int evdoLevel = Integer.MAX_VALUE;
        public int cdmaDbm = Integer.MAX_VALUE;
        public int evdoDbm = Integer.MAX_VALUE;
        public int evdoEcio = Integer.MAX_VALUE;
        public int cdmaEcio = Integer.MAX_VALUE;
        public int evdoSnr = Integer.MAX_VALUE;

        /**
         * One of lte, gsm, wcdma or cdma, as set by the collector.
         */
        @NonNull
        public final String radioType;

        CellRecord(@NonNull String radioType) {
            this.radioType = radioType;
        }
    }
}
