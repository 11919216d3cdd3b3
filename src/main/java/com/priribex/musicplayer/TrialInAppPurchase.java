/*
 * Runs a fixed-length trial and a one-off in-app purchase, keeping per-account state in a Firebase
 * Realtime Database node and in a padded local binary file. Registration reads or creates a node
 * for every device account, merges the earliest creation time with any blocked or purchased flag,
 * and stores the result in the local file. Later checks such as isStopTheApp and
 * isRegistrationRequired read only that file. The purchase flow and purchase validation each
 * dispose and recreate the shared iabHelper, then write their outcome to the first account's node
 * and to the file. A block listener keeps the file's blocked flag in step with the database, and
 * UpdateUsage adds to a usage counter.
 */
package com.priribex.musicplayer;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.priribex.musicplayer.IAPUtill.IabHelper;
import com.priribex.musicplayer.IAPUtill.IabResult;
import com.priribex.musicplayer.IAPUtill.Inventory;
import com.priribex.musicplayer.IAPUtill.Purchase;
import com.priribex.musicplayer.IAPUtill.SkuDetails;
import com.priribex.musicplayer.UI.OperationCompleteListener;
import com.priribex.musicplayer.UI.PanelRegistration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import priribex.library.Utility;

/**
 * Singleton reached through GetInstance. Its two instance fields, registrationStarted and
 * iabHelper, are the only state kept between calls; trial data lives in the local file and the
 * database.
 */
public class TrialInAppPurchase {
    /**
     * Called with the new value whenever startListeningForBlockApp rewrites the local blocked
     * flag.
     */
    public interface BlockListener {
        void OnBlockingStatusChanged(boolean newBlockingStatus);
    }
    /**
     * When a run is accepted, OnStarted comes first. The finishing OnCompleted or OnError arrives
     * later from database callbacks, after every account has answered. A run rejected as
     * ProcessInProgress gets OnError without OnStarted.
     */
    public interface RegistrationListener {
        enum ErrorType {
            AppAlreadyRegistered,
            ProcessInProgress,
            InternetNotAvailable,
            OtherExceptionCreated,
        }

        void OnStarted();
        void OnCompleted();
        void OnError(ErrorType et, @NonNull Exception e);
    }
    /**
     * OnComplete is reached only after the payload check passes and the purchase is recorded.
     * Setup failure, a failed or empty purchase result, a payload mismatch and thrown exceptions
     * all go to OnError.
     */
    public interface PurchaseFlowListener {
        void OnComplete(Purchase purchase);
        void OnError(Exception ex);
    }
    /**
     * Purchased means state 0 with a matching payload, and Cancelled_Or_Refunded means state 1 or
     * 2. Developer_Payload_Mismatched means state 0 with a payload that does not match, which also
     * sets the blocked flag. Not_Purchased means the inventory has no purchase, and purchase is
     * then null.
     */
    public interface PurchaseValidationListener {
        enum ValidationResult {Purchased, Cancelled_Or_Refunded, Developer_Payload_Mismatched, Not_Purchased}

        void OnSuccess(ValidationResult validationResult, Purchase purchase);
        void OnError(Exception ex);
    }

    /**
     * Holds what the local file stores. When exception is set, the other fields keep their
     * defaults, and callers treat the object as no usable registration.
     */
    public static class FileData {
        public Exception exception = null;
        /**
         * Creation time in epoch milliseconds, taken from the database's server timestamp during
         * registration.
         */
        public long tc = 0;
        public boolean isBlocked = false;
        public boolean isPurchased = false;

        public FileData(long tc) {
            this.tc = tc;
        }
        public FileData(long tc, boolean isBlocked, boolean isPurchased) {
            this.tc = tc;
            this.isBlocked = isBlocked;
            this.isPurchased = isPurchased;
        }
        public FileData(Exception exception) {
            this.exception = exception;
        }

        /** @return approximate time INT(difference/1000L/86400L) */
        public int getAppSpentTimeInDays() {
            // Whole days since tc, e.g. tc 36 hours ago gives 129600000 ms, then 129600 s, then 1
            // day. The long division already truncates, so Math.floor changes nothing; a tc 1.5
            // days in the future gives -1.
            return (int)Math.floor((System.currentTimeMillis() - tc)/1000L/86400L);
        }
        /** @return approximate time INT(difference/1000L/86400L) */
        public int getAppRemainingDays() {
            // e.g. after 1 spent day this gives 15 - 1 = 14. It goes negative once the trial has
            // passed, e.g. day 20 gives -5.
            return TRIAL_DURATION_DAYS - getAppSpentTimeInDays();
        }
    }
    /**
     * Key names of the fields stored under DATABASE_REF, then the account key, then OS_AppName.
     */
    public static class FirebaseData {
        public static final String COL_TIME_CREATED = "tc";
        public static final String COL_TIME_UPDATED = "tu";
        public static final String COL_BLOCKED = "b";
        public static final String COL_PURCHASED = "p";
        public static final String COL_ORDER_ID = "oi";
        public static final String COL_USAGE = "u";

        private static String OS_AppName = "101";

        public static String GetGmailAccountWoGoogleDotCom(String accountName) {
            return accountName.replace("@gmail.com", "").replace("@googlemail.com", "").replace(".", "(DOT)");
        }
        /**
         * Starting record for a new node: tc and tu are server-timestamp placeholders that the
         * server resolves on write, and u starts at 0. The b, p and oi keys are absent until the
         * block or purchase code sets them.
         */
        public static Map<String, Object> GetData() {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(COL_TIME_CREATED, ServerValue.TIMESTAMP);
            resultMap.put(COL_TIME_UPDATED, ServerValue.TIMESTAMP);
            resultMap.put(COL_USAGE, 0);
            return resultMap;
        }
    }

    private static TrialInAppPurchase Instance = null;
    /**
     * Lazily creates the single instance, so every caller shares its registrationStarted flag and
     * iabHelper.
     */
    public static TrialInAppPurchase GetInstance() {
        if(Instance == null)
            Instance = new TrialInAppPurchase();
        return Instance;
    }

    /**
     * Root node; each account key under it holds an OS_AppName child with the record.
     */
    private static final String DATABASE_REF = "app_user_list_v2";
    private IabHelper iabHelper = null;
    /**
     * Stops overlapping registration runs. It is set when a run is accepted and cleared on each
     * finishing path and by onAppStoped.
     */
    private boolean registrationStarted = false;

    private TrialInAppPurchase() {}

    /**
     * Resets the guard, so a later startRegistrationProcess is accepted even if an earlier run's
     * callbacks never finished.
     */
    public void onAppStoped() {
        registrationStarted = false;
    }

    /**
     * Rebuilds the local file from the database for every device account. The call returns at
     * once, and the result arrives through regListener.
     */
    public void startRegistrationProcess(@NonNull final RegistrationListener regListener) {
        // A second call while a run is active is refused here, before OnStarted is sent.
        if(registrationStarted) {
            regListener.OnError(RegistrationListener.ErrorType.ProcessInProgress, new Exception("Process in progress!"));
            return;
        }
        else {
            registrationStarted = true;
            regListener.OnStarted();
        }

        // The internet check comes after OnStarted, so the listener sees OnStarted and then
        // OnError. The guard is cleared so the user can retry.
        if(!CommonClass.isInternetAvailable()) {
            Utility.ShowToastMessage("Internet Connection Is Required To Register The App!", Toast.LENGTH_LONG);
            regListener.OnError(RegistrationListener.ErrorType.InternetNotAvailable, new Exception("Internet Connection NOT Available!"));
            registrationStarted = false;
            return;
        }

        {// Delete the existing local file before registering again.
            // With the file gone, ReadFileData returns a FileNotFoundException result until a run
            // succeeds. Until then isRegistrationRequired is true and isStopTheApp stops the app.
            GetFile().delete();
        }

        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(DATABASE_REF);
        final Account[] accounts = CommonClass.GetGoogleAccounts();

        // Single-element arrays let the anonymous listeners change values shared across all
        // accounts' callbacks. Firebase delivers these callbacks on the main thread, so the
        // updates happen one at a time.
        final long[] tc_min = new long[] {Long.MAX_VALUE};
        final boolean[] isBlocked = new boolean[] {false};
        final boolean[] isPurchased = new boolean[] {false};
        // Number of accounts that have answered. A run finishes only when the callback that brings
        // this up to accounts.length runs.
        final int[] count = new int[] {0};
        final Exception[] exception = new Exception[] {null};

        // One query per account; the stored record merges the results of all of them.
        for(Account account: accounts) {
            String accountName = account.name;

            DatabaseReference databaseReference_OsApp = databaseReference.child(FirebaseData.GetGmailAccountWoGoogleDotCom(accountName)).child(FirebaseData.OS_AppName);
            databaseReference_OsApp.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // There is no node for this account yet, so the default record is written. tc
                    // is then read back so the resolved server time, not the placeholder, is used.
                    if(dataSnapshot.getValue() == null) {
                        databaseReference_OsApp.setValue(FirebaseData.GetData());
                        databaseReference_OsApp.child(FirebaseData.COL_TIME_CREATED).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The trial counts from the earliest creation time across
                                // accounts, e.g. nodes created at 1000 and 500 give 500.
                                tc_min[0] = Math.min((long) dataSnapshot.getValue(), tc_min[0]);
                                count[0]++;
                                // Only the final answer writes the file. An exception stored by
                                // any earlier callback turns this into an error result instead.
                                if(count[0] == accounts.length) {
                                    if(exception[0] == null) {
                                        boolean success = WriteFileData(new FileData(tc_min[0]));
                                        if(success)
                                            regListener.OnCompleted();
                                        else {
                                            exception[0] = new Exception("File Write Error[1]!");
                                            regListener.OnError(RegistrationListener.ErrorType.OtherExceptionCreated, exception[0]);
                                        }
                                        registrationStarted = false;
                                    }
                                    else {
                                        regListener.OnError(RegistrationListener.ErrorType.OtherExceptionCreated, exception[0]);
                                        registrationStarted = false;
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Unlike the outer onCancelled, this replaces any earlier stored
                                // exception.
                                count[0]++;
                                exception[0] = new Exception("DB Error[1]: " + databaseError.getMessage());
                                if(count[0] == accounts.length) {
                                    regListener.OnError(RegistrationListener.ErrorType.OtherExceptionCreated, exception[0]);
                                    registrationStarted = false;
                                }
                            }
                        });
                    }
                    else {
                        // The account already has a node, so its values are merged into the shared
                        // ones. Firebase returns integer values as Long, which is why the casts
                        // are to long.
                        Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();

                        if(map.containsKey(FirebaseData.COL_TIME_CREATED))
                            tc_min[0] = Math.min((long) map.get(FirebaseData.COL_TIME_CREATED), tc_min[0]);

                        // Once any account reports b == 1, the flag stays true, e.g. b=1 on one
                        // account and no b on another gives blocked. Purchased is merged the same
                        // way just below.
                        if(!isBlocked[0] && map.containsKey(FirebaseData.COL_BLOCKED))
                            isBlocked[0] = (long) map.get(FirebaseData.COL_BLOCKED) == 1L;

                        if(!isPurchased[0] && map.containsKey(FirebaseData.COL_PURCHASED))
                            isPurchased[0] = (long) map.get(FirebaseData.COL_PURCHASED) == 1L;

                        // The account is counted even when its node lacks some keys; tc stays
                        // Long.MAX_VALUE if no node had tc.
                        count[0]++;
                        if(count[0] == accounts.length) {
                            if(exception[0] == null) {
                                // Writes the merged time and flags, together with the current
                                // account list, to the local file.
                                boolean success = WriteFileData(new FileData(tc_min[0], isBlocked[0], isPurchased[0]));
                                if(success)
                                    regListener.OnCompleted();
                                else {
                                    if(exception[0] == null)
                                        exception[0] = new Exception("File Write Error[2]!");
                                    regListener.OnError(RegistrationListener.ErrorType.OtherExceptionCreated, exception[0]);
                                }
                                registrationStarted = false;
                            }
                            else {
                                regListener.OnError(RegistrationListener.ErrorType.OtherExceptionCreated, exception[0]);
                                registrationStarted = false;
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Keeps the first database error, and still counts the account so the run can
                    // finish.
                    count[0]++;
                    if(exception[0] == null)
                        exception[0] = new Exception("DB Error[2]: " + databaseError.getMessage());
                    if(count[0] == accounts.length) {
                        regListener.OnError(RegistrationListener.ErrorType.OtherExceptionCreated, exception[0]);
                        registrationStarted = false;
                    }
                }
            });
        }
    }

    private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private static final String SKU_PAID = "paid.version";
    /**
     * Checks the store inventory for SKU_PAID and brings the database and the local file in line
     * with it. The result comes back through the listener.
     */
    public void startPurchaseValidation(@NonNull final PurchaseValidationListener purchaseValidationListener) {
        // Only one helper is held, so any helper left from an earlier call is disposed before a
        // new one is made.
        disposeIabHelper();
        iabHelper = new IabHelper(Utility.getContext(), base64EncodedPublicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    if(result.isFailure()) {
                        disposeIabHelper();
                        purchaseValidationListener.OnError(new Exception("IAP Setup Failed!\n" + result.getMessage()));
                        return;
                    }

                    //--- Check Purchase
                    {
                        // Asks for the details of SKU_PAID as well as owned purchases; the true
                        // argument requests item details.
                        ArrayList<String> arrayList_ProductId = new ArrayList<>(1);
                        arrayList_ProductId.add(SKU_PAID);
                        iabHelper.queryInventoryAsync(true, arrayList_ProductId, null, new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                try {
                                    if(result.isFailure()) {
                                        purchaseValidationListener.OnError(new Exception("Query Inventory Failed!\n" + result.getMessage()));
                                        return;
                                    }
                                    // A null result means the store returned no details for
                                    // SKU_PAID. It falls through to the error after this block.
                                    SkuDetails skuDetails = inventory.getSkuDetails(SKU_PAID);
                                    if(skuDetails != null) {
                                        // Writes go only to the first account's node, unlike
                                        // registration, which reads every account. With no
                                        // accounts, indexing [0] throws, and the catch below
                                        // reports it.
                                        final DatabaseReference databaseReference = FirebaseDatabase.getInstance()
                                                .getReference(DATABASE_REF)
                                                .child(FirebaseData.GetGmailAccountWoGoogleDotCom(CommonClass.GetGoogleAccounts()[0].name))
                                                .child(FirebaseData.OS_AppName);
                                        // The current file content is loaded so that only the
                                        // flags changed below differ when it is written back.
                                        FileData fileData = ReadFileData();

                                        if(inventory.hasPurchase(SKU_PAID)) { //If Purchased
                                            Purchase purchase = inventory.getPurchase(SKU_PAID);
                                            int purchaseStatus = purchase.getPurchaseState();
                                            //Purchase state, it can be 0 (purchased), 1 (cancelled) or 2 (refunded).
                                            if(purchaseStatus == 1 || purchaseStatus == 2) {
                                                //Update Database by setting Purchased status as false
                                                databaseReference.child(FirebaseData.COL_PURCHASED).setValue(0);
                                                //Update local file by setting Purchased status as false
                                                fileData.isPurchased = false;
                                                // The flag is cleared in both the database and the
                                                // file before the listener is told.
                                                WriteFileData(fileData);

                                                // Cancelled or refunded purchases are reported as a
                                                // successful check with that result, not as an
                                                // error.
                                                purchaseValidationListener.OnSuccess(PurchaseValidationListener.ValidationResult.Cancelled_Or_Refunded, purchase);
                                                return;
                                            }
                                            else if(purchaseStatus == 0) {
                                                // Purchased and the order id are recorded before the
                                                // payload check. A mismatch therefore still leaves
                                                // p=1 and oi set, and additionally sets b=1.
                                                databaseReference.child(FirebaseData.COL_PURCHASED).setValue(1); // Update Database
                                                databaseReference.child(FirebaseData.COL_ORDER_ID).setValue(purchase.getOrderId()); // Update Database
                                                fileData.isPurchased = true; // Update local file
                                                //Cross check developers payload
                                                if(CrossCheckPayload(purchase.getDeveloperPayload())) {
                                                    WriteFileData(fileData);
                                                    purchaseValidationListener.OnSuccess(PurchaseValidationListener.ValidationResult.Purchased, purchase);
                                                }
                                                else {
                                                    // A payload that does not match the device's
                                                    // accounts blocks the app in both the database and
                                                    // the file.
                                                    databaseReference.child(FirebaseData.COL_BLOCKED).setValue(1); // Update Database
                                                    fileData.isBlocked = true;
                                                    WriteFileData(fileData);
                                                    purchaseValidationListener.OnSuccess(PurchaseValidationListener.ValidationResult.Developer_Payload_Mismatched, purchase);
                                                }
                                            }
                                            // Any purchase state other than 0, 1 or 2 is not
                                            // handled, so it returns with no callback.
                                            return;
                                        }
                                        else { // Purchase Status cleared
                                            //Update Database by removing Purchased, OrderId variable.
                                            databaseReference.child(FirebaseData.COL_PURCHASED).removeValue();
                                            // Removing the keys, rather than setting 0, returns
                                            // the node to the shape of a fresh record.
                                            databaseReference.child(FirebaseData.COL_ORDER_ID).removeValue();
                                            //Update local file by setting Purchased status as false
                                            fileData.isPurchased = false;
                                            WriteFileData(fileData);

                                            // There is no purchase object in this case, so null is
                                            // passed.
                                            purchaseValidationListener.OnSuccess(PurchaseValidationListener.ValidationResult.Not_Purchased, null);
                                            return;
                                        }
                                    }
                                    // Reached only when skuDetails was null.
                                    purchaseValidationListener.OnError(new Exception("SkuDetails is NULL!"));
                                }
                                catch (Exception ex) {
                                    purchaseValidationListener.OnError(ex);
                                }
                                finally {
                                    // The helper is disposed after every query result, including
                                    // the early returns above.
                                    disposeIabHelper();
                                }
                            }
                        });
                    }
                }
                catch (Exception ex) {
                    // An exception while starting the query disposes the helper before it is
                    // reported.
                    disposeIabHelper();
                    purchaseValidationListener.OnError(ex);
                }
            }
        });
    }
    /**
     * Runs the store purchase UI for SKU_PAID from the given activity, then records a verified
     * purchase in the database and the local file.
     */
    public void startPurchaseFlow(final Activity activity, @NonNull final PurchaseFlowListener purchaseFlowListener) {
        disposeIabHelper();
        iabHelper = new IabHelper(Utility.getContext(), base64EncodedPublicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    if(result.isFailure()) {
                        disposeIabHelper();
                        purchaseFlowListener.OnError(new Exception("Setup Failed!\n" + result.getMessage()));
                    }
                    else {
                        // 100 is the request code. The activity must pass its onActivityResult to
                        // handleActivityResult so the helper can finish the flow.
                        // CreatePayloadString is attached here and checked again when the purchase
                        // comes back.
                        iabHelper.launchPurchaseFlow(
                                activity,
                                SKU_PAID, 100,
                                new IabHelper.OnIabPurchaseFinishedListener() {
                                    @Override
                                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                        try {
                                            // A cancelled flow or empty result is reported the
                                            // same way as a failure.
                                            if(result.isFailure() || purchase == null) {
                                                purchaseFlowListener.OnError(new Exception("Purchase Failed!"));
                                                return;
                                            }
                                            // The purchase is accepted only if its payload names
                                            // at least one account now on the device.
                                            if(CrossCheckPayload(purchase.getDeveloperPayload())) {
                                                // As in validation, the record is written under the
                                                // first account's node only.
                                                DatabaseReference databaseReference = FirebaseDatabase.getInstance()
                                                        .getReference(DATABASE_REF)
                                                        .child(FirebaseData.GetGmailAccountWoGoogleDotCom(CommonClass.GetGoogleAccounts()[0].name))
                                                        .child(FirebaseData.OS_AppName);
                                                databaseReference.child(FirebaseData.COL_PURCHASED).setValue(1);
                                                databaseReference.child(FirebaseData.COL_ORDER_ID).setValue(purchase.getOrderId());
                                                // The file is read, changed and written back, so tc
                                                // and isBlocked keep their stored values.
                                                FileData fileData = ReadFileData();
                                                fileData.isPurchased = true;
                                                WriteFileData(fileData);

                                                purchaseFlowListener.OnComplete(purchase);
                                            }
                                            else
                                                purchaseFlowListener.OnError(new Exception("Error Code: 100. Contact Developer."));
                                        }
                                        catch (Exception ex) {
                                            purchaseFlowListener.OnError(ex);
                                        }
                                        finally {
                                            // The helper is disposed after the purchase result in
                                            // every case.
                                            disposeIabHelper();
                                        }
                                    }
                                },
                                CreatePayloadString()
                        );
                    }
                }
                catch (Exception ex) {
                    // Setup or launch exceptions are reported here. Unlike the failed-setup branch
                    // above, this path does not dispose the helper.
                    purchaseFlowListener.OnError(ex);
                }
            }
        });
    }
    /**
     * Adds a persistent listener on each account's b field. Blocking follows any single account,
     * while unblocking needs all accounts clear.
     */
    public void startListeningForBlockApp(@NonNull final BlockListener blockListener) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(DATABASE_REF);
        final Account[] accounts = CommonClass.GetGoogleAccounts();

        for(int i=0; i<accounts.length; i++) {
            databaseReference.child(FirebaseData.GetGmailAccountWoGoogleDotCom(accounts[i].name)).child(FirebaseData.OS_AppName).child(FirebaseData.COL_BLOCKED).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A value of 1 blocks. The file is written and the listener told only when the
                    // local flag changes from false to true.
                    if(dataSnapshot.getValue() != null && ((long) dataSnapshot.getValue()) == 1L) {
                        Utility.Print("COL_BLOCKED onDataChange BLCOKED = true");
                        // Service should be Blocked
                        FileData fileData = ReadFileData();
                        if(fileData.isBlocked == false) {
                            fileData.isBlocked = true;
                            WriteFileData(fileData);
                            blockListener.OnBlockingStatusChanged(fileData.isBlocked);
                        }
                    }
                    else {
                        // Any value other than 1 triggers a fresh one-shot read of every account's
                        // b. The unblock happens only if all of them read missing or 0, e.g. two
                        // accounts with b=0 and no b give a count of 2.
                        final int[] notBlockCount = new int[] {0};
                        for(int j=0; j<accounts.length; j++) {
                            databaseReference.child(FirebaseData.GetGmailAccountWoGoogleDotCom(accounts[j].name)).child(FirebaseData.OS_AppName).child(FirebaseData.COL_BLOCKED).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // A value of 1, or any value other than 0, is not counted, so
                                    // the unblock below never happens.
                                    if(dataSnapshot.getValue() == null || (dataSnapshot.getValue() != null && ((long) dataSnapshot.getValue()) == 0L))
                                        notBlockCount[0]++;

                                    // Unlike the blocking path, this writes the file and notifies
                                    // even if the local flag was already false.
                                    if(notBlockCount[0] == accounts.length) {
                                        // Service should be UnBlocked
                                        FileData fileData = ReadFileData();
                                        fileData.isBlocked = false;
                                        WriteFileData(fileData);
                                        blockListener.OnBlockingStatusChanged(fileData.isBlocked);
                                    }
                                }

                                // A cancelled read is never counted, so the unblock does not
                                // happen in that round.
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                    }
                }

                // Errors on the persistent listener are ignored, and the local flag stays as it
                // was.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

    }

    /**
     * True from an accepted startRegistrationProcess until that run finishes or onAppStoped is
     * called.
     */
    public boolean isRegistrationStarted() {
        return registrationStarted;
    }
    /**
     * True when the local file is missing or unreadable, or when its stored accounts no longer
     * match the device.
     */
    public boolean isRegistrationRequired() {
        FileData fileData = ReadFileData();
        return fileData.exception != null;
    }
    /**
     * The decision follows this order: registration problem, then blocked, then purchased, then
     * trial expired. The first match wins, so a blocked app stops even if it was purchased. With
     * showUi, a panel explaining why is also shown.
     */
    public boolean isStopTheApp(boolean showUi) {
        boolean stopTheApp = false;
        PanelRegistration.UiMode uiMode = PanelRegistration.UiMode.TrialPeriodOrAppBlocked;
        FileData fileData = ReadFileData();
        if(fileData == null) {
            stopTheApp = true;
            uiMode = PanelRegistration.UiMode.RegistrationFailed;
        }
        else {
            // Any read failure, including an account mismatch, counts as registration not
            // completed.
            if (fileData.exception != null) { // Registration not completed
                stopTheApp = true;
                uiMode = PanelRegistration.UiMode.RegistrationFailed;
            } else if (fileData.isBlocked) { // App blocked by server call
                stopTheApp = true;
                uiMode = PanelRegistration.UiMode.TrialPeriodOrAppBlocked;
            } else if (fileData.isPurchased) { // Purchased
                stopTheApp = false;
            } else if (System.currentTimeMillis() - fileData.tc >= TRIAL_DURATION_MILI) { // Trial Time Finished
                stopTheApp = true;
                uiMode = PanelRegistration.UiMode.TrialPeriodOrAppBlocked;
            }
        }

        // The panel is attached to whichever activity instance exists, with MainActivity
        // preferred. If neither exists, nothing is shown, but the result still says stop.
        if(stopTheApp && showUi) {
            View parent = null;
            if (MainActivity.Instance != null)
                parent = MainActivity.Instance.panelAudioPlayer;
            else if (SettingActivity.Instance != null)
                parent = SettingActivity.Instance.imageView_BluredImage;

            if(parent != null) {
                PanelRegistration.GetInstance().setContents(uiMode, "");
                PanelRegistration.GetInstance().show(parent);
            }
        }

        return stopTheApp;
    }
    public FileData getFileData() {
        return ReadFileData();
    }
    /**
     * Passes the activity result to the current helper. Returns false if there is no helper or the
     * call throws.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            return iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        catch (Exception ex) {
            return false;
        }
    }


    //--- Helper methods ---//
    private static final int TRIAL_DURATION_DAYS = 15;
    /**
     * 15 * 24 * 60 * 60 * 1000 = 1296000000 ms. The long cast comes first, so the product is
     * computed in long.
     */
    private static final long TRIAL_DURATION_MILI = (long)TRIAL_DURATION_DAYS * 24L * 60L * 60L * 1000L;

    /**
     * Returns the file's path inside the app's private files directory. mkdirs makes sure the "t"
     * folder exists; the file itself may not.
     */
    private static File GetFile() {
        File folder = new File(Utility.getContext().getFilesDir().getPath() + "/t");
        folder.mkdirs();
        File file = new File(folder.getPath(), "file.sys");
        return file;
    }
    /**
     * Writes 50 random ints (200 bytes), the account count, each account name as writeUTF, then
     * tc, isBlocked and isPurchased, then 50 more random ints. ReadFileData depends on exactly
     * this order and size.
     */
    private static boolean WriteFileData(FileData fileData) {
        DataOutputStream dataOutputStream = null;
        try {
            File file = GetFile();
            // The old file is removed first, so a failure partway through leaves a missing or
            // short file, which ReadFileData reports as an exception.
            if(file.exists())
                file.delete();
            file.createNewFile();
            dataOutputStream = new DataOutputStream(new FileOutputStream(file));

            // The padding is seeded from the clock, so each write produces different bytes around
            // the same data.
            Random random = new Random(System.currentTimeMillis());
            for(int i=0;i<50;i++)
                dataOutputStream.writeInt(random.nextInt());

            // The names come from the device at write time, not from FileData. A later read can
            // then tell whether the device accounts have changed.
            Account[] accounts = CommonClass.GetGoogleAccounts();
            dataOutputStream.writeInt(accounts.length);
            for(int i=0;i<accounts.length; i++)
                dataOutputStream.writeUTF(accounts[i].name);

            dataOutputStream.writeLong(fileData.tc);
            dataOutputStream.writeBoolean(fileData.isBlocked);
            dataOutputStream.writeBoolean(fileData.isPurchased);

            for(int i=0;i<50;i++)
                dataOutputStream.writeInt(random.nextInt());

            return true;
        }
        catch (Exception ex) {
            // Failures are logged with this class and method name, then the method returns false
            // below.
            Utility.Print(ex, true, String.format("%s.%s", new Object(){}.getClass().getEnclosingClass().getName(), new Object(){}.getClass().getEnclosingMethod().getName()));
        }
        finally {
            try { if(dataOutputStream != null) dataOutputStream.close(); } catch (Exception ex) {}
        }
        return false;
    }
    /**
     * Never throws. A missing file, short data or account mismatch each come back as a FileData
     * whose exception is set.
     */
    private static FileData ReadFileData() {
        DataInputStream dataInputStream = null;
        try {
            File file = GetFile();
            if(!file.exists())
                return new FileData(new FileNotFoundException());

            dataInputStream = new DataInputStream(new FileInputStream(file));
            // Skips 50 * 32 / 8 = 200 bytes of leading padding. The trailing padding is never
            // read.
            dataInputStream.skipBytes(50 * Integer.SIZE/8);

            int no_of_accounts = dataInputStream.readInt();
            ArrayList<String> arrayList_accountNames = CommonClass.GetGoogleAccountNames();
            boolean acNotFound = false;
            for(int i = 0; i<no_of_accounts; i++) {
                String acNameInFile = dataInputStream.readUTF();
                if(!arrayList_accountNames.contains(acNameInFile)) {
                    acNotFound = true;
                    break;
                }
            }
            // The stored and current account sets must match in size, and every stored name must
            // be present; order does not matter. e.g. stored [a] against device [a, b] gives
            // counts 1 and 2, so it is a mismatch.
            if(no_of_accounts != arrayList_accountNames.size() || acNotFound) {
                //Account Mismatch
                return new FileData(new Exception("Gmail Account NOT Matched!"));
            }

            // Java evaluates arguments left to right, so the reads follow the written order: tc,
            // isBlocked, isPurchased.
            return new FileData(dataInputStream.readLong(), dataInputStream.readBoolean(), dataInputStream.readBoolean());
        }
        catch (Exception ex) {
            return new FileData(ex);
        }
        finally {
            try { if(dataInputStream != null) dataInputStream.close(); } catch (Exception ex) {}
        }
    }

    //--- Developers Payload
    private static String CreatePayloadString() {
        Account[] accounts = CommonClass.GetGoogleAccounts();
        StringBuilder result = new StringBuilder();
        // With a null account array the payload is empty, which CrossCheckPayload cannot match.
        if(accounts == null)
            return "";
        else {
            NumberFormat formatter = new DecimalFormat("00");
            for(int i=0;i<accounts.length; i++) {
                String an = accounts[i].name;
                result.append(String.format(Locale.US, "%s%s", formatter.format(an.length()), an));
            }
        }
        return result.toString();
    }
    private static boolean CrossCheckPayload(String payLoad) {
        try {
            Account[] accounts = CommonClass.GetGoogleAccounts();
            for(int p=0; p<(payLoad.length()-1); ) {
                int length = Integer.parseInt(payLoad.substring(p, p+2));
                if(length == 0)
                    return false;
                p += 2;
                String an = payLoad.substring(p, p+length);
                p += length;
                for(int i=0; i<accounts.length; i++) {
                    if(accounts[i].name.equals(an))
                        return true;
                }
            }
        }
        catch (Exception ex) {
            Utility.Print(ex, true, String.format("%s.%s", new Object(){}.getClass().getEnclosingClass().getName(), new Object(){}.getClass().getEnclosingMethod().getName()));
        }
        return false;
    }

    /**
     * The field is cleared even when dispose throws, so the next call always builds a new helper.
     */
    private void disposeIabHelper() {
        try {
            if(iabHelper != null)
                iabHelper.dispose();
        } catch (Exception ex) {
        } finally {
            iabHelper = null;
        }
    }
    /**
     * Adds timeToAdd to the u counter on the first account's node and stamps tu with server time.
     * With no accounts it returns without calling the listener.
     */
    public static void UpdateUsage(final long timeToAdd, final OperationCompleteListener operationCompleteListener) {
        final Account[] accounts = CommonClass.GetGoogleAccounts();
        if(accounts.length == 0)
            return;
        String accountNameWoGoogleDotCom = FirebaseData.GetGmailAccountWoGoogleDotCom(accounts[0].name);
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(DATABASE_REF).child(accountNameWoGoogleDotCom).child(FirebaseData.OS_AppName);
        final DatabaseReference databaseReference_Usage = databaseReference.child(FirebaseData.COL_USAGE);
        databaseReference_Usage.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // u is read as a Long, which is how Firebase returns integer values; the new total
                // is then written back.
                long usage = (long)dataSnapshot.getValue();
                usage += timeToAdd;
                databaseReference_Usage.setValue(usage);
                databaseReference.child(FirebaseData.COL_TIME_UPDATED).setValue(ServerValue.TIMESTAMP);
                // The listener is told true once the writes are issued; the code does not wait for
                // the server to confirm them.
                if(operationCompleteListener != null)
                    operationCompleteListener.OnOperationCompleted(true);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if(operationCompleteListener != null)
                    operationCompleteListener.OnOperationCompleted(false);
            }
        });
    }
}
