/*
 * Stands in for BasePurchasingObserver of the Amazon In-App Purchasing SDK v1
 * (com.amazon.inapp.purchasing), which is not served and needs the Amazon Appstore: the base of
 * the app's observer; PurchasingManager's stand-in calls it back.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
