/*
 * Stands in for PurchaseUpdatesResponse of the Amazon In-App Purchasing SDK v1
 * (com.amazon.inapp.purchasing), which is not served and needs the Amazon Appstore: the answer to
 * a purchase-updates request: the user's receipts.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Has no offset, isMore or revoked SKUs, unlike the SDK's.
 */
public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String mRequestId;
    private final String mUserId;
    private final PurchaseUpdatesRequestStatus mStatus;
    private final Set<Receipt> mReceipts;

    PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts) {
        mRequestId = requestId;
        mUserId = userId;
        mStatus = status;
        mReceipts = receipts;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getUserId() {
        return mUserId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return mStatus;
    }

    public Set<Receipt> getReceipts() {
        return mReceipts;
    }
}
