package ru.pelraro.mrgservice;

/**
 * The application as the service knows it: its MRGS app id (meta-data MRGS_APP_ID).
 */
public class MRGSApplication {
    private static final MRGSApplication instance = new MRGSApplication();

    String _appId;

    public static MRGSApplication instance() {
        return instance;
    }
}
