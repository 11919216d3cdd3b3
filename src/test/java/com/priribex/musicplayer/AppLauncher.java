package com.priribex.musicplayer;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric, doing the host's part only: the Google accounts given in
 * -Daccounts (comma-separated) on the device, Google Play's billing stand-in bound, MainActivity
 * launched and the main looper run. Prints what the screen shows and the trial file's state.
 * Run: mvn test -Dtest=AppLauncher -Daccounts=you@gmail.com
 */
public class AppLauncher extends AppTestBase {
    @Test
    public void launch() {
        addAccounts(System.getProperty("accounts", "user@gmail.com").split(","));
        bindBillingService();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        TrialInAppPurchase trialInAppPurchase = TrialInAppPurchase.GetInstance();
        TrialInAppPurchase.FileData fileData = trialInAppPurchase.getFileData();
        System.out.println("Screen: " + (shownPopupText() == null ? "the player, no popup" : "popup \"" + shownPopupText() + "\""));
        System.out.println("Trial file: registered " + (fileData.exception == null) + ", days left " + fileData.getAppRemainingDays()
                + ", blocked " + fileData.isBlocked + ", purchased " + fileData.isPurchased + ", app stopped " + trialInAppPurchase.isStopTheApp(false));
    }
}
