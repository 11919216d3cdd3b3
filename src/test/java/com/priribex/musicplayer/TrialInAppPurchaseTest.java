package com.priribex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrialInAppPurchaseTest extends AppTestBase {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;
    private final List<String> events = new ArrayList<>();

    private final TrialInAppPurchase.RegistrationListener registrationListener = new TrialInAppPurchase.RegistrationListener() {
        @Override
        public void OnStarted() {
            events.add("started");
        }

        @Override
        public void OnCompleted() {
            events.add("completed");
        }

        @Override
        public void OnError(ErrorType et, Exception e) {
            events.add(et.name());
        }
    };

    private void putRecord(String account, long tc, String key, long value) {
        Map<String, Object> record = new HashMap<>();
        record.put("tc", tc);
        record.put(key, value);
        userRecord(account).setValue(record);
    }

    @Test
    public void registrationTakesTheEarliestTimeAndCreatesMissingRecords() {
        addAccounts("old@gmail.com", "new.user@gmail.com");
        // The old account's trial began three days and one second ago; the new account has no
        // record yet.
        putRecord("old@gmail.com", System.currentTimeMillis() - 3 * DAY - 1000, "u", 5);

        TrialInAppPurchase.GetInstance().startRegistrationProcess(registrationListener);
        // This second call comes before idle lets the first finish, so it reports
        // ProcessInProgress instead of starting again.
        TrialInAppPurchase.GetInstance().startRegistrationProcess(registrationListener);
        idle();

        assertEquals(List.of("started", "ProcessInProgress", "completed"), events);
        // The earliest tc across accounts is used: with three days and one second gone from a
        // 15-day trial, 12 days remain.
        assertEquals(12, TrialInAppPurchase.GetInstance().getFileData().getAppRemainingDays());
        // Registration writes a record for the account that lacked one, with usage 0 and tc equal
        // to tu.
        Map<?, ?> created = (Map<?, ?>) valueOf(userRecord("new.user@gmail.com"));
        assertEquals(0L, created.get("u"));
        assertTrue((long) created.get("tc") > 0 && created.get("tc").equals(created.get("tu")));
        assertFalse(TrialInAppPurchase.GetInstance().isStopTheApp(false));

        addAccounts("third@gmail.com");
        // An account added after registration makes registration required again.
        assertTrue(TrialInAppPurchase.GetInstance().isRegistrationRequired());
    }

    @Test
    public void purchasedRecordRegistersAsPurchasedAndOfflineRegistrationFails() {
        addAccounts("buyer@gmail.com");
        // The trial began 40 days ago, but the p flag marks the record purchased, so the app keeps
        // running.
        putRecord("buyer@gmail.com", System.currentTimeMillis() - 40 * DAY, "p", 1);
        TrialInAppPurchase.GetInstance().startRegistrationProcess(registrationListener);
        idle();
        assertTrue(TrialInAppPurchase.GetInstance().getFileData().isPurchased);
        assertFalse(TrialInAppPurchase.GetInstance().isStopTheApp(false));

        // Offline, registration reports started and then InternetNotAvailable at once, with no
        // idle needed, and shows a toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TrialInAppPurchase.GetInstance().startRegistrationProcess(registrationListener);
        assertEquals(List.of("started", "completed", "started", "InternetNotAvailable"), events);
        assertEquals("Internet Connection Is Required To Register The App!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteBlockStopsTheAppAndUnblockLetsItRun() {
        addAccounts("one@gmail.com", "two@gmail.com");
        TrialInAppPurchase.GetInstance().startRegistrationProcess(registrationListener);
        idle();
        final List<Boolean> blockingStatus = new ArrayList<>();
        // Every blocking-status update is appended; the assertions read only the latest.
        TrialInAppPurchase.GetInstance().startListeningForBlockApp(blockingStatus::add);
        idle();

        // Setting b on the second of two registered accounts is enough to block the app.
        userRecord("two@gmail.com").child("b").setValue(1);
        idle();
        assertEquals(true, blockingStatus.get(blockingStatus.size() - 1));
        assertTrue(TrialInAppPurchase.GetInstance().isStopTheApp(false));

        userRecord("two@gmail.com").child("b").setValue(0);
        idle();
        assertEquals(false, blockingStatus.get(blockingStatus.size() - 1));
        assertFalse(TrialInAppPurchase.GetInstance().isStopTheApp(false));
    }

    @Test
    public void usageIsAddedToTheFirstAccountsRecord() {
        addAccounts("user@gmail.com");
        TrialInAppPurchase.GetInstance().startRegistrationProcess(registrationListener);
        idle();
        final List<Boolean> results = new ArrayList<>();
        // Adds 90 to the usage counter u, which registration created as 0; the callback's first
        // element is recorded.
        TrialInAppPurchase.UpdateUsage(90, r -> results.add(r[0]));
        idle();
        // A null callback is accepted; this update brings u to 100 while results keeps its single
        // entry.
        TrialInAppPurchase.UpdateUsage(10, null);
        idle();
        assertEquals(List.of(true), results);
        assertEquals(100L, valueOf(userRecord("user@gmail.com").child("u")));
    }
}
