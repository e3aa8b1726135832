/*
 * One shared log collects entries from any thread. The static log methods and the synchronized
 * instance methods all lock the same singleton, so adding, clearing and sending never interleave.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;
import java.util.List;

/**
 * The log of a payment: its entries go to the server with a failure (action PaymentLog) and are
 * dropped on success.
 */
public class MRGSPayLog {
    private static final MRGSPayLog instance = new MRGSPayLog();

    private final List<String> entries = new ArrayList<String>();

    public static MRGSPayLog instance() {
        return instance;
    }

    public static void log(String tag, String message) {
        MRGSLog.v("MRGSPayLog " + tag + ": " + message);
        synchronized (instance) {
            instance.entries.add(tag + ": " + message);
        }
    }

    public static void log(String tag, String message, MRGSPurchaseItem item) {
        // A null item adds nothing; otherwise the sku is appended, as in "buy: started
        // (coins100)".
        log(tag, message + (item == null ? "" : " (" + item.sku + ")"));
    }

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized void sendToServer(String answer) {
        // The entries are copied and cleared under the lock, so anything logged after this call
        // goes into the next report.
        MRGSList log = new MRGSList();
        log.addAll(entries);
        entries.clear();
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", "PaymentLog"))
                .addObject("POST", new MRGSMap().addObject("answer", answer).addObject("log", log))
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("SEND_NOW", true)));
    }
}
