/*
 * Metrics are only written to the verbose log, four numbers per line.
 */
package ru.pelraro.mrgservice;

public class MRGSMetrics {
    public static void addMetric(int group, int type, int result, int code) {
        MRGSLog.v("MRGSMetrics " + group + " " + type + " " + result + " " + code);
    }
}
