package ru.pelraro.mrgservice;

public class MRGSDefine {
    /** The key of the service's own files. */
    public static final String PASTEBOARD_ENCRYPT_USERS = "c3b1e0f49a7d25e86b0fd2a4e9176c58";

    /** Hands the constant on as it stands. */
    public static String show_encript_string(String value) {
        return value;
    }
}
