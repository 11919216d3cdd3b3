/*
 * Wraps Google Play's bound billing service behind callbacks. startSetup must run first: it binds
 * the service and, once connected, stores the interface in the service field that every later call
 * uses. queryInventoryAsync pages through owned purchases, checks each signature before adding it
 * to an Inventory, and then optionally fetches item details. launchPurchaseFlow records a request
 * code and listener, and handleActivityResult consumes them once when the matching result arrives.
 * dispose unbinds and clears that state.
 */
package com.priribex.musicplayer.IAPUtill;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API v3) for in-app items: binds it, reads the
 * inventory, launches the purchase flow and checks every purchase's signature against the
 * app's public key.
 */
public class IabHelper {
    /**
     * Called once with the outcome of binding, or at once when binding cannot start.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    // Response codes of the billing service; the negative ones are this helper's own.
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int ERROR_SERVICE = -1;
    public static final int ERROR_VERIFICATION_FAILED = -2;
    public static final int ERROR_BAD_RESPONSE = -3;

    /**
     * Version 3 of the billing API is passed on every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    private final String base64PublicKey;
    /**
     * queryInventoryAsync posts its work to this main-looper handler, so both the query and its
     * listener run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection serviceConnection = null;
    private IInAppBillingService service = null;
    private int purchaseRequestCode;
    /**
     * Non-null only while a purchase screen is pending, and cleared as soon as its result is
     * handled, so each result reaches a listener at most once.
     */
    private OnIabPurchaseFinishedListener purchaseListener = null;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context lets the binding outlive any single activity.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null for a null binder, and the check below turns that into
                // ERROR_SERVICE.
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    if(service == null)
                        result = new IabResult(ERROR_SERVICE, "Billing service not available");
                    else
                        result = new IabResult(service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP), "In-app billing v3 support checked");
                }
                catch (Exception ex) {
                    result = new IabResult(ERROR_SERVICE, "Billing service failed: " + ex);
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Once the field is cleared, later service calls throw, and queryInventoryAsync
                // and launchPurchaseFlow report that as ERROR_SERVICE.
                service = null;
            }
        };
        // The explicit package limits the bind to the store app, because implicit service intents
        // are rejected on newer Android.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When bindService returns false, no connection callback will follow, so the listener is
        // told here instead.
        if(!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE))
            listener.onIabSetupFinished(new IabResult(ERROR_SERVICE, "Billing service not available"));
    }

    /** Reads the owned in-app purchases and, when asked, the details of the given items; the listener runs on the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Details are fetched only when reading the owned purchases succeeded and both
                    // the flag and an item list were given.
                    result = queryPurchases(inventory);
                    if(!result.isFailure() && querySkuDetails && moreItemSkus != null)
                        result = querySkuDetails(inventory, moreItemSkus);
                }
                catch (Exception ex) {
                    // Any exception, including a missing service or purchase JSON without
                    // productId, becomes ERROR_SERVICE. The listener still receives whatever the
                    // inventory already holds.
                    result = new IabResult(ERROR_SERVICE, "Inventory query failed: " + ex);
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private IabResult queryPurchases(Inventory inventory) throws Exception {
        // Null asks for the first page. Each response may carry a token for the next page, and the
        // loop ends on a null or empty token.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if(response != RESPONSE_OK)
                return new IabResult(response, "Getting purchases failed");
            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data list and the signature list are parallel: entry i of one belongs to entry i
            // of the other.
            for(int i=0; i<purchaseDataList.size(); i++) {
                // A single bad signature fails the whole query instead of skipping that one
                // purchase.
                if(!verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                    return new IabResult(ERROR_VERIFICATION_FAILED, "Purchase signature verification failed");
                inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while(continuationToken != null && !continuationToken.isEmpty());
        return new IabResult(RESPONSE_OK, "Purchases read");
    }

    private IabResult querySkuDetails(Inventory inventory, List<String> skus) throws Exception {
        Bundle request = new Bundle();
        // putStringArrayList needs an ArrayList, so the caller's List is copied.
        request.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, request);
        int response = details.getInt("RESPONSE_CODE");
        if(response != RESPONSE_OK)
            return new IabResult(response, "Getting SKU details failed");
        for(String skuDetailsJson: details.getStringArrayList("DETAILS_LIST"))
            inventory.addSkuDetails(new SkuDetails(skuDetailsJson));
        return new IabResult(RESPONSE_OK, "Inventory read");
    }

    /** Starts Google Play's purchase screen; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if(response != RESPONSE_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Buy intent refused"), null);
                return;
            }
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (Exception ex) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(ERROR_SERVICE, "Purchase flow failed: " + ex), null);
        }
    }

    /** @return false when the result is not the purchase flow's */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        // A missing RESPONSE_CODE extra counts as success, which leaves the decision to whether
        // data and signature are present; a null Intent counts as a bad response.
        int response = data == null ? ERROR_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // The checks run in order: cancellation, then missing data, then the signature, then
        // parsing. For example, RESULT_OK with response 0 but no signature gives
        // ERROR_BAD_RESPONSE, while response 7 gives 7.
        if(resultCode == Activity.RESULT_CANCELED)
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "Purchase cancelled"), null);
        else if(response != RESPONSE_OK || purchaseData == null || signature == null)
            listener.onIabPurchaseFinished(new IabResult(response == RESPONSE_OK ? ERROR_BAD_RESPONSE : response, "No purchase returned"), null);
        else if(!verifyPurchase(purchaseData, signature))
            listener.onIabPurchaseFinished(new IabResult(ERROR_VERIFICATION_FAILED, "Purchase signature verification failed"), null);
        else {
            try {
                // Purchase throws JSONException when the data has no productId, and that case is
                // reported as ERROR_BAD_RESPONSE.
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful"), new Purchase(purchaseData, signature));
            }
            catch (Exception ex) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Bad purchase data: " + ex), null);
            }
        }
        // Returns true even after reporting a failure, because the result still belonged to the
        // purchase flow.
        return true;
    }

    public void dispose() {
        // Unbinds only when setup ran. Every field is cleared, so startSetup must run again before
        // further use.
        if(serviceConnection != null)
            context.unbindService(serviceConnection);
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /** SHA1withRSA over the purchase data, with the RSA public key decoded from base64PublicKey. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // Any error in decoding, key or signature handling yields false instead of an
            // exception.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            // The signature is base64 and is checked against the UTF-8 bytes of the exact purchase
            // JSON, so that string must stay unchanged.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception ex) {
            return false;
        }
    }
}
