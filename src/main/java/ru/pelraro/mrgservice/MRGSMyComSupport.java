/*
 * Keeps the support widget's two string options, which setParam sets one key at a time while
 * ignoring other keys, and adds two static helpers: a request signature and a store for the user's
 * notification address. saveInfo needs MRGService to be initialised first, because it reads the
 * application context.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

/**
 * The support widget's settings (the SDK options "MyComSupport.projectId" and
 * "MyComSupport.secret"), its request signature and the user's saved notification address.
 */
class MRGSMyComSupport {
    static class Info {
        final String userId;
        final String url;

        Info(String userId, String url) {
            this.userId = userId;
            this.url = url;
        }
    }

    private String projectId = "";
    private String secret = "";

    String getSdkName() {
        return "MyComSupport";
    }

    void setParam(String key, String value) {
        if ("projectId".equals(key)) {
            projectId = value;
        } else if ("secret".equals(key)) {
            secret = value;
        }
    }

    String getProjectId() {
        return projectId;
    }

    String getSecret() {
        return secret;
    }

    /**
     * The four values are joined with no separator, in this order, so swapping any two changes
     * every signature.
     */
    static String getSignature(String authType, String projectId, String userId, String secret) {
        return MRGS.md5(authType + projectId + userId + secret);
    }

    static void saveInfo(Info info) {
        MRGService.getAppContext().getSharedPreferences("MRGSMyComSupport", Context.MODE_PRIVATE).edit()
                .putString("userId", info.userId).putString("notificationUrl", info.url).apply();
    }
}
