/*
 * Stands in for Offset of the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing), which
 * is not served and needs the Amazon Appstore: where a purchase-updates request starts.
 */
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset();

    private Offset() {
    }
}
