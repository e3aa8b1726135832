package ru.pelraro.mrgservice;

/**
 * The Samsung store's settings, the SDK options "SamsungSDK.enable" ("true" turns the backend on)
 * and "SamsungSDK.mode" ("test" or "production", the default).
 */
class MRGSSamsungSDK {
    private boolean enable;
    private String operationMode = "production";

    String getSdkName() {
        return "SamsungSDK";
    }

    void setParam(String key, String value) {
        if ("enable".equals(key)) {
            enable = Boolean.parseBoolean(value);
        } else if ("mode".equals(key) && value != null) {
            operationMode = value;
        }
    }

    boolean isEnable() {
        return enable;
    }

    String getOperationMode() {
        return operationMode;
    }
}
