package ru.pelraro.mrgservice.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MRGSStreamUtils {
    /** The rest of the stream as UTF-8 text; the stream is closed. */
    public static String streamToString(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            return text.toString("UTF-8");
        }
    }
}
