/*
 * Checks that launching the main activity with one account and a bound billing service registers a
 * fifteen-day trial with no error, leaves the app running and shows the tester-registration popup.
 */
package com.priribex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startRegistersTheTrialAndRuns() {
        addAccounts("user@gmail.com");
        bindBillingService();
        launchMainActivity();

        TrialInAppPurchase.FileData fileData = TrialInAppPurchase.GetInstance().getFileData();
        assertEquals(null, fileData.exception);
        assertEquals(15, fileData.getAppRemainingDays());
        assertFalse(TrialInAppPurchase.GetInstance().isStopTheApp(false));
        assertEquals(app.getString(R.string.tester_register), shownPopupText());
    }
}
