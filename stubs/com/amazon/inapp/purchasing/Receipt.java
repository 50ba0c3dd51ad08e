/*
 * Stands in for Receipt of the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing),
 * which is not served and needs the Amazon Appstore: a purchase PurchasingManager's stand-in made
 * (only after a test set it paid).
 */
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String mSku;
    private final Item.ItemType mItemType;
    private final String mPurchaseToken;
    private final SubscriptionPeriod mSubscriptionPeriod;

    Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
        mSku = sku;
        mItemType = itemType;
        mPurchaseToken = purchaseToken;
        mSubscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return mSku;
    }

    public Item.ItemType getItemType() {
        return mItemType;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public SubscriptionPeriod getSubscriptionPeriod() {
        return mSubscriptionPeriod;
    }
}
