/*
 * Callers only queue: addToSendingBuffer returns at once, and the single sender thread runs send
 * for each request in turn, so one slow request delays every later one. send looks up the delegate
 * by the request's GET action before it connects, so a delegate registered after that point misses
 * the request. Delegate callbacks always run on the main thread. When an action has no delegate,
 * the outcome is only logged, and only when the send fails.
 */
package ru.pelraro.mrgservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * Sends request maps ({GET:{action,...}, POST:{...}, SENDING_PARAMS:{...}}) to the service's
 * server, in the order they are queued, one at a time off the main thread: GET as the query, POST
 * as a form body. The answer goes on the main thread to the delegate registered for the request's
 * action, with the request as info; a failure hands it the request saved as {params: request}.
 */
public class MRGSTransferManager {
    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String responseJson, MRGSMap info);

        void uploadFailed(MRGSMap objectToSave, String error, MRGSMap info);
    }

    /**
     * One thread keeps the queue order and never runs two requests at once.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    public static void addToSendingBuffer(final MRGSMap request) {
        MRGSLog.vp("MRGSTransferManager queued " + request.asJsonString());
        sender.execute(new Runnable() {
            @Override
            public void run() {
                send(request);
            }
        });
    }

    private static void send(final MRGSMap request) {
        // String.valueOf turns a missing action into the key "null".
        final MRGSTransferManagerDelegate delegate =
                MRGService.instance().getTransferManagerDelegate(String.valueOf(request.getFromPath("GET", "action")));
        String error;
        try {
            // A request without a GET map still gets a "?" followed by an empty query.
            HttpURLConnection connection = (HttpURLConnection) new URL(MRGService.instance().getServerUrl()
                    + "?" + form((MRGSMap) request.get("GET"))).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form((MRGSMap) request.get("POST")).getBytes("UTF-8"));
            }
            // Any status other than 200 counts as a failure and is reported as, for example, "HTTP
            // 500".
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final String answer = MRGSStreamUtils.streamToString(connection.getInputStream());
                if (delegate != null) {
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            delegate.uploadFinished(answer, request);
                        }
                    });
                }
                return;
            }
            error = "HTTP " + connection.getResponseCode();
        } catch (IOException | RuntimeException e) {
            error = e.toString();
        }
        MRGSLog.error("MRGSTransferManager " + error);
        final String failure = error;
        if (delegate != null) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    // The saved object wraps the whole request under "params", and the same
                    // request also goes as info.
                    delegate.uploadFailed(new MRGSMap().addObject("params", request), failure, request);
                }
            });
        }
    }

    /** The values as a URL-encoded form; maps and lists as JSON. */
    static String form(Map<?, ?> values) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        // A null map gives an empty string. Pairs follow the map's iteration order and are joined
        // by "&". Keys and values are URL-encoded as UTF-8, so {"a": "x y"} gives "a=x+y", and a
        // null value becomes the text "null".
        if (values != null) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof MRGSMap) {
                    value = ((MRGSMap) value).asJsonString();
                } else if (value instanceof MRGSList) {
                    value = MRGSJson.stringWithList((MRGSList) value);
                }
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        }
        return form.toString();
    }
}
