/*
 * Base for Robolectric tests that play the host's part. Before each test it nulls the static
 * singletons, so each test starts like a fresh process, and points Utility at the test
 * application. Helpers add Google accounts to the shadow AccountManager, register
 * BillingServiceStandIn for the store's bind intent, drain the main looper, read database values
 * synchronously, launch MainActivity, and inspect or click the latest popup.
 */
package com.priribex.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.priribex.musicplayer.FirebaseHelper.AppTesterListHelper;
import com.priribex.musicplayer.UI.PanelRegistration;
import com.priribex.musicplayer.UI.PanelTestingRegistration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import priribex.library.Utility;

/** The host's part for the tests: a fresh process state, Google accounts, the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetProcess() {
        // Each listed class keeps its singleton in a static field named Instance; clearing it,
        // FirebaseDatabase's included, makes the next access build a new one.
        for (Class<?> singleton : new Class<?>[] {FirebaseDatabase.class, TrialInAppPurchase.class, AppTesterListHelper.class, PanelRegistration.class, MainActivity.class})
            ReflectionHelpers.setStaticField(singleton, "Instance", null);
        // This panel keeps its popup in a field with a different name, so it is cleared
        // separately.
        ReflectionHelpers.setStaticField(PanelTestingRegistration.class, "popupWindow", null);
        app = RuntimeEnvironment.getApplication();
        // The same application context MainActivity would set, so code reached before onCreate
        // still finds a context.
        Utility.setContext(app);
    }

    protected void addAccounts(String... names) {
        for (String name : names)
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
    }

    protected BillingServiceStandIn bindBillingService() {
        BillingServiceStandIn standIn = new BillingServiceStandIn(app);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding this exact intent now connects to BillingServiceStandIn, so IabHelper.startSetup
        // completes without the store app.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "BillingService"), standIn);
        return standIn;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static DatabaseReference userRecord(String account) {
        // The path is app_user_list_v2, then the account as GetGmailAccountWoGoogleDotCom
        // transforms it, then 101.
        return FirebaseDatabase.getInstance().getReference("app_user_list_v2")
                .child(TrialInAppPurchase.FirebaseData.GetGmailAccountWoGoogleDotCom(account)).child("101");
    }

    protected static Object valueOf(DatabaseReference reference) {
        // The array lets the anonymous listener hand the value back. idle delivers the callback
        // before the return, so null means either no data or no delivery.
        final Object[] value = new Object[1];
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
        idle();
        return value[0];
    }

    protected MainActivity launchMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected void clickPopupButton() {
        // Clicks the action button of the most recently created popup, then runs queued work so
        // its effects are visible.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.button_Action).performClick();
        idle();
    }

    /** The text of the popup shown last, or null when none shows. */
    protected String shownPopupText() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Only a popup that is showing counts, so a dismissed one yields null.
        return popup != null && popup.isShowing() ? ((TextView) popup.getContentView().findViewById(R.id.textView_Message)).getText().toString() : null;
    }
}
