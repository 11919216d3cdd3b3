/*
 * Main screen. On create it publishes itself in the static Instance, gives Utility the application
 * context, lays out the player panel and starts tester permission processing. The trial object
 * then either runs registration first, starting the trial checks when it completes, or starts the
 * checks at once. Activity results go to the trial object first, onStop notifies it, and onDestroy
 * clears Instance.
 */
package com.priribex.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.priribex.musicplayer.FirebaseHelper.AppTesterListHelper;
import com.priribex.musicplayer.IAPUtill.Purchase;

import priribex.library.Utility;

public class MainActivity extends Activity {
    /**
     * Other classes reach the panel through this field, which is null before onCreate and after
     * onDestroy; PanelTestingRegistration checks for that.
     */
    public static MainActivity Instance = null;
    public View panelAudioPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        // Must come before anything that calls Utility.getContext, such as CommonClass.
        Utility.setContext(getApplicationContext());
        setContentView(R.layout.activity_main);
        panelAudioPlayer = findViewById(R.id.panelAudioPlayer);

        AppTesterListHelper.StartProcessingPermissionData();

        final TrialInAppPurchase trialInAppPurchase = TrialInAppPurchase.GetInstance();
        if(trialInAppPurchase.isRegistrationRequired()) {
            trialInAppPurchase.startRegistrationProcess(new TrialInAppPurchase.RegistrationListener() {
                @Override
                public void OnStarted() {}

                @Override
                public void OnCompleted() {
                    startTrialChecks();
                }

                @Override
                public void OnError(ErrorType et, Exception e) {
                    // After a registration error the trial checks never start; the only call made
                    // is isStopTheApp(true).
                    trialInAppPurchase.isStopTheApp(true);
                }
            });
        }
        else
            startTrialChecks();
    }

    private void startTrialChecks() {
        final TrialInAppPurchase trialInAppPurchase = TrialInAppPurchase.GetInstance();
        trialInAppPurchase.isStopTheApp(true);
        trialInAppPurchase.startPurchaseValidation(new TrialInAppPurchase.PurchaseValidationListener() {
            @Override
            public void OnSuccess(ValidationResult validationResult, Purchase purchase) {
                trialInAppPurchase.isStopTheApp(true);
            }

            @Override
            public void OnError(Exception ex) {
                trialInAppPurchase.isStopTheApp(true);
            }
        });
        // The checks run in this order: a stop check, then purchase validation whose outcome
        // triggers another stop check, then a listener that repeats the check whenever the block
        // status changes.
        trialInAppPurchase.startListeningForBlockApp(newBlockingStatus -> trialInAppPurchase.isStopTheApp(true));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results the trial object does not claim reach the default handling.
        if(!TrialInAppPurchase.GetInstance().handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        TrialInAppPurchase.GetInstance().onAppStoped();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Instance = null;
        super.onDestroy();
    }
}
