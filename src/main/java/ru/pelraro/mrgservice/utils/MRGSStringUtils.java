package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils {
    /** True for null and "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
