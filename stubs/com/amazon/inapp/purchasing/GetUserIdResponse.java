/*
 * Stands in for GetUserIdResponse of the Amazon In-App Purchasing SDK v1
 * (com.amazon.inapp.purchasing), which is not served and needs the Amazon Appstore: the answer to
 * a user-id request.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

    public enum GetUserIdRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String mRequestId;
    private final GetUserIdRequestStatus mStatus;
    private final String mUserId;

    GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId) {
        mRequestId = requestId;
        mStatus = status;
        mUserId = userId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return mStatus;
    }

    public String getUserId() {
        return mUserId;
    }
}
