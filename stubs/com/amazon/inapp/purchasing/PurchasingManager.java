/*
 * Stands in for PurchasingManager of the Amazon In-App Purchasing SDK v1
 * (com.amazon.inapp.purchasing), which is not served and needs the Amazon Appstore: requests are
 * answered on the main thread to the registered observer, and always UNPAID: a purchase fails and
 * the user owns no receipts, unless a test calls setPaid(true); then a purchase succeeds with a
 * subscription receipt that later updates list.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public class PurchasingManager {

    private static final String USER_ID = "stand-in-user";

    private static BasePurchasingObserver sObserver;
    private static boolean sPaid;
    private static final Set<Receipt> sReceipts = new LinkedHashSet<Receipt>();
    private static int sRequestCount;

    /** For tests only: whether purchases go through. false also forgets the purchases made. */
    public static synchronized void setPaid(boolean paid) {
        sPaid = paid;
        if (!paid) {
            sReceipts.clear();
        }
    }

    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        post(new Runnable() {
            @Override
            public void run() {
                // Always reports sandbox mode, whatever the install; the SDK reports it only in
                // sandbox.
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        post(new Runnable() {
            @Override
            public void run() {
                sObserver.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
            }
        });
        return requestId;
    }

    public static synchronized String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        final PurchaseResponse response;
        if (sPaid) {
            Receipt receipt = new Receipt(sku, Item.ItemType.SUBSCRIPTION, "stand-in-token-" + requestId,
                    new SubscriptionPeriod(null));
            sReceipts.add(receipt);
            response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
        } else {
            response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        }
        post(new Runnable() {
            @Override
            public void run() {
                sObserver.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    /**
     * The offset is ignored: every answer lists all receipts, where the SDK returns those after
     * the offset.
     */
    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = nextRequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, USER_ID,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, new LinkedHashSet<Receipt>(sReceipts));
        post(new Runnable() {
            @Override
            public void run() {
                sObserver.onPurchaseUpdatesResponse(response);
            }
        });
        return requestId;
    }

    private static synchronized String nextRequestId() {
        return String.valueOf(++sRequestCount);
    }

    /** Answers go to the observer registered when they arrive; with none, they are dropped. */
    private static void post(final Runnable answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sObserver != null) {
                    answer.run();
                }
            }
        });
    }
}
