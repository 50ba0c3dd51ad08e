/*
 * Receives the in-app purchasing SDK's callbacks for a subscription flow; each callback logs its
 * response and hands it to an AsyncTask, so the handling runs off the thread that delivered the
 * callback. When the SDK reports it is available, a user-id request is sent, and the returned id
 * is saved in the default SharedPreferences. A purchase-updates response is accepted only if its
 * user id equals that saved id, so it depends on the user-id step having run first. The token of
 * an active subscription for the activity's SKU is then passed back through continuePurchasing. A
 * successful subscription purchase saves its token and SKU, opens LoginActivity for registration
 * and finishes the billing activity.
 */
package com.server.auditor.ssh.client.receivers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.server.auditor.ssh.client.InAppBillingActivity;
import com.server.auditor.ssh.client.LoginActivity;
import com.server.auditor.ssh.client.utils.LogUtils;

public class AmazonPurchaseObserver extends BasePurchasingObserver {

    /**
     * Serves as the Context for preference reads and writes, as the source of the SKU to match,
     * and as the target for navigation and the continuePurchasing callback.
     */
    private InAppBillingActivity baseActivity;
    private LogUtils mLogUtils = new LogUtils("");




    public AmazonPurchaseObserver(InAppBillingActivity activity){
        super(activity);
        baseActivity = activity;

    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        mLogUtils.logV("onSdkAvailable received: Response -" + isSandboxMode);
        // The user-id request starts as soon as the SDK is available; its answer arrives in
        // onGetUserIdResponse, and the sandbox flag is only logged.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        mLogUtils.logV("onGetUserIdResponse received: Response -" + getUserIdResponse);
        mLogUtils.logV("RequestId:" + getUserIdResponse.getRequestId());
        mLogUtils.logV("IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
        new GetUserIdAsyncTask().execute(getUserIdResponse);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        mLogUtils.logV("onPurchaseResponse received");
        mLogUtils.logV("PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
        new PurchaseAsyncTask().execute(purchaseResponse);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        mLogUtils.logV("onPurchaseUpdatesReceived received: Response -" + purchaseUpdatesResponse);
        mLogUtils.logV("PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        mLogUtils.logV("RequestID:" + purchaseUpdatesResponse.getRequestId());
        new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);

    }

    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>{

        @Override
        protected Boolean doInBackground(PurchaseResponse... pr) {
            PurchaseResponse purchaseResponse = pr[0];
            Boolean isSuccess = false;
            // ALREADY_ENTITLED counts as success but stores nothing and does not navigate; FAILED,
            // INVALID_SKU and any other status leave the result false.
            switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    Receipt receipt = purchaseResponse.getReceipt();
                    // Only SUBSCRIPTION receipts save data and navigate; a successful receipt of
                    // any other item type still sets success at the break below.
                    switch (receipt.getItemType()){
                        case SUBSCRIPTION:
                            String token = purchaseResponse.getReceipt().getPurchaseToken();
                            String sku = purchaseResponse.getReceipt().getSku();
                            mLogUtils.logV("Amazon receipt: " + receipt.toString());
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(baseActivity);
                            // The token and the SKU are written as two separate committed edits,
                            // under keys that must match wherever these values are read later.
                            sp.edit().putString("sa_pro_purchase_tooken", token).commit();
                            sp.edit().putString("sa_pro_subscription_sku", sku).commit();
                            // Registration is started in LoginActivity and the billing activity is
                            // finished, so a successful subscription purchase leaves the billing
                            // screen.
                            Intent intent = new Intent(baseActivity, LoginActivity.class);
                            intent.setAction("sa_action_registration");
                            baseActivity.startActivity(intent);
                            baseActivity.finish();
                            break;

                    }
                    isSuccess = true;
                    break;
                case ALREADY_ENTITLED:
                    isSuccess = true;
                    break;
                case FAILED:
                case INVALID_SKU:
                    isSuccess = false;
                    break;
            }
            return isSuccess;
        }
    }

    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(GetUserIdResponse... ur) {
            GetUserIdResponse getUserIdResponse = ur[0];
            Boolean isSuccess = false;
            // The id is stored only on SUCCESSFUL, so an earlier stored id is kept when a later
            // request fails.
            if(getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                String amazonUserId = getUserIdResponse.getUserId();
                mLogUtils.logV("Amazon user id: " + amazonUserId);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(baseActivity);
                sp.edit().putString("amazon_user_id", amazonUserId).commit();
                isSuccess = true;
            } else {
                mLogUtils.logV("onGetUserIdResponse: Unable to get user ID.");
            }

            return  isSuccess;
        }


    }

    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, String>{

        @Override
        protected String doInBackground(PurchaseUpdatesResponse... pr) {
            PurchaseUpdatesResponse purchaseUpdatesResponse = pr[0];
            String purchaseToken = null;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(baseActivity);
            String amazonUserId = sp.getString("amazon_user_id", "");

            // Responses for a user other than the stored one are ignored, and the task then
            // returns a null token.
            if (purchaseUpdatesResponse.getUserId().equals(amazonUserId))
            {
                switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus())
                {
                    case SUCCESSFUL:
                        // only the first matching subscription receipt is considered
                        receiptsLoop:
                        for(Receipt receipt : purchaseUpdatesResponse.getReceipts()){
                            String sku = receipt.getSku();
                            // Receipts for other SKUs are skipped; a receipt for this SKU that is
                            // not a subscription does not stop the loop.
                            if (sku.equals(baseActivity.getSkuString())){
                                switch (receipt.getItemType()) {
                                    case SUBSCRIPTION:
                                        // A subscription period with no end date counts as still
                                        // running, so only then is its token taken; a matching
                                        // receipt that has ended stops the search with the token
                                        // still null.
                                        Boolean isEntitled = (receipt.getSubscriptionPeriod().getEndDate() == null) ? true : false;
                                        if (isEntitled) {
                                            purchaseToken = receipt.getPurchaseToken();
                                        }
                                        break receiptsLoop;
                                }
                            }
                        }
                        break;
                }
            }
            return purchaseToken;
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);
            baseActivity.continuePurchasing(token);
        }
    }

}
