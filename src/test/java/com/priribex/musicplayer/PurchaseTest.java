package com.priribex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.android.vending.billing.BillingServiceStandIn;
import com.priribex.musicplayer.IAPUtill.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class PurchaseTest extends AppTestBase {
    private final List<String> results = new ArrayList<>();

    private final TrialInAppPurchase.PurchaseValidationListener validationListener = new TrialInAppPurchase.PurchaseValidationListener() {
        @Override
        public void OnSuccess(ValidationResult validationResult, Purchase purchase) {
            results.add(validationResult.name());
        }

        @Override
        public void OnError(Exception ex) {
            // Only the first line is kept, so assertions compare headline text such as "IAP Setup
            // Failed!" and ignore any detail lines after it.
            results.add(ex.getMessage().split("\n")[0]);
        }
    };

    private void register(String account) {
        addAccounts(account);
        TrialInAppPurchase.GetInstance().startRegistrationProcess(new TrialInAppPurchase.RegistrationListener() {
            @Override
            public void OnStarted() {}

            @Override
            public void OnCompleted() {}

            @Override
            public void OnError(ErrorType et, Exception e) {}
        });
        idle();
    }

    @Test
    public void validationClearsAPurchaseThatIsNotOwnedAndRefusesAnUnverifiedOne() {
        BillingServiceStandIn billingService = bindBillingService();
        register("user@gmail.com");
        // The record claims a purchase ("p" set, order id "GPA.1") while the billing service owns
        // nothing.
        userRecord("user@gmail.com").child("p").setValue(1);
        userRecord("user@gmail.com").child("oi").setValue("GPA.1");

        TrialInAppPurchase.GetInstance().startPurchaseValidation(validationListener);
        idle();
        assertEquals(List.of("Not_Purchased"), results);
        assertNull(valueOf(userRecord("user@gmail.com").child("p")));
        assertNull(valueOf(userRecord("user@gmail.com").child("oi")));
        assertFalse(TrialInAppPurchase.GetInstance().getFileData().isPurchased);

        // This owned purchase carries a signature the app does not accept, so validation ends in
        // the inventory error rather than a success.
        billingService.addOwnedPurchase("paid.version", "{\"productId\":\"paid.version\",\"orderId\":\"GPA.2\",\"purchaseState\":0}", "c2lnbmF0dXJl");
        TrialInAppPurchase.GetInstance().startPurchaseValidation(validationListener);
        idle();
        // results is never cleared, so the first run's outcome is still listed ahead of the
        // second.
        assertEquals(List.of("Not_Purchased", "Query Inventory Failed!"), results);
        assertFalse(TrialInAppPurchase.GetInstance().getFileData().isPurchased);
    }

    @Test
    public void validationWithoutABillingServiceFails() {
        // No bindBillingService call here, so billing setup fails before any inventory query.
        register("user@gmail.com");
        TrialInAppPurchase.GetInstance().startPurchaseValidation(validationListener);
        idle();
        assertEquals(List.of("IAP Setup Failed!"), results);
    }

    @Test
    public void registrationPanelRegistersAgainOverTheSettingScreen() {
        addAccounts("user@gmail.com");
        // The setting screen opens with no registration done, so the app must stop and, after
        // idle, the registration-failed popup is shown.
        Robolectric.buildActivity(SettingActivity.class).setup();
        assertTrue(TrialInAppPurchase.GetInstance().isStopTheApp(true));
        idle();
        assertEquals(app.getString(R.string.registration_failed), shownPopupText());

        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the retry button appends the offline message to the popup text.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        clickPopupButton();
        assertEquals(app.getString(R.string.registration_failed) + "\nInternet Connection NOT Available!", shownPopupText());

        // With a Wi-Fi network restored, the retry registers, which closes the popup and lets the
        // app run.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
        clickPopupButton();
        assertNull(shownPopupText());
        assertFalse(TrialInAppPurchase.GetInstance().isStopTheApp(false));
    }

    @Test
    public void trialOverPanelBuysThroughGooglePlayAndReportsACancelledPurchase() {
        bindBillingService();
        addAccounts("user@gmail.com");
        // The trial start is moved 16 days back, one past the 15-day trial seen in
        // MainActivityTest, so the trial-over popup appears.
        userRecord("user@gmail.com").child("tc").setValue(System.currentTimeMillis() - 16 * 86400000L);
        MainActivity activity = launchMainActivity();
        assertEquals(app.getString(R.string.trial_over_or_blocked), shownPopupText());

        clickPopupButton();
        // The popup's button starts the buy flow as an intent sender with request code 100.
        assertEquals(100, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A result for another request code (7) is not handled.
        assertFalse(TrialInAppPurchase.GetInstance().handleActivityResult(7, Activity.RESULT_OK, null));
        // A cancelled result for request code 100 appends "Purchase Failed!" to the popup text.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.trial_over_or_blocked) + "\nPurchase Failed!", shownPopupText());
    }
}
