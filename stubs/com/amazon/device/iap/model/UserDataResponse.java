// Stand-in for the Amazon store's in-app purchasing SDK (a billing service that is not rebuilt
// here): the members the app calls.
package com.amazon.device.iap.model;

public class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final String userId;

    public UserDataResponse(RequestStatus requestStatus, String userId) {
        this.requestStatus = requestStatus;
        this.userId = userId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public String getUserId() {
        return userId;
    }
}
