/*
 * Stands in for Item of the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing), which
 * is not served and needs the Amazon Appstore: the kinds of item a receipt is for.
 */
package com.amazon.inapp.purchasing;

public final class Item {

    /**
     * Only SUBSCRIPTION here; the SDK's ItemType also has CONSUMABLE and ENTITLED.
     */
    public enum ItemType {
        SUBSCRIPTION
    }

    private Item() {
    }
}
