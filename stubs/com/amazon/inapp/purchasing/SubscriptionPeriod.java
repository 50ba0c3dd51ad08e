/*
 * Stands in for SubscriptionPeriod of the Amazon In-App Purchasing SDK v1
 * (com.amazon.inapp.purchasing), which is not served and needs the Amazon Appstore: the period of
 * a subscription receipt; no end date while it lasts.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

/**
 * Only an end date; the SDK's also has a start date.
 */
public class SubscriptionPeriod {

    private final Date mEndDate;

    SubscriptionPeriod(Date endDate) {
        mEndDate = endDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }
}
