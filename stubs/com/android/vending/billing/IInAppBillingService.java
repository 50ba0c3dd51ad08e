/*
 * Stands in for IInAppBillingService, the Google Play In-app Billing v3 service interface
 * (com.android.vending.billing), which is not served and needs Google Play: Stub.asInterface
 * returns a local service that always answers UNPAID: the user owns no items, and a purchase is
 * answered BILLING_UNAVAILABLE (3). Only a test's own call to Stub.setOwnedSubscription makes it
 * report that subscription as owned (and a purchase of it ITEM_ALREADY_OWNED, 7).
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONObject;

public interface IInAppBillingService {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub implements IInAppBillingService {

        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;

        private static String sOwnedSku;
        private static String sOwnedToken;

        /** For tests only: the subscription the user owns, or null (the default) for none. */
        public static synchronized void setOwnedSubscription(String sku, String purchaseToken) {
            sOwnedSku = sku;
            sOwnedToken = purchaseToken;
        }

        /** The stand-in answers for Google Play whatever binder the system handed over. */
        public static IInAppBillingService asInterface(IBinder service) {
            return new Stub() {
                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                           String developerPayload) {
                    Bundle answer = new Bundle();
                    synchronized (Stub.class) {
                        answer.putInt("RESPONSE_CODE", sku != null && sku.equals(sOwnedSku)
                                ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE);
                    }
                    return answer;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type,
                                           String continuationToken) {
                    ArrayList<String> skus = new ArrayList<String>();
                    ArrayList<String> data = new ArrayList<String>();
                    synchronized (Stub.class) {
                        if (sOwnedSku != null) {
                            skus.add(sOwnedSku);
                            // Holds only productId and purchaseToken; Google Play's data also has
                            // purchaseState and purchaseTime.
                            data.add("{\"productId\":" + JSONObject.quote(sOwnedSku)
                                    + ",\"purchaseToken\":" + JSONObject.quote(sOwnedToken) + "}");
                        }
                    }
                    // Unlike Google Play, no INAPP_DATA_SIGNATURE_LIST is set, and type and
                    // continuation token are ignored.
                    Bundle answer = new Bundle();
                    answer.putInt("RESPONSE_CODE", RESULT_OK);
                    answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                    return answer;
                }
            };
        }
    }
}
