/*
 * Answers two questions about the device, using the application context that Utility holds:
 * whether an active network is connected, and which Google accounts exist. The account helpers
 * build on one another. The name list comes from the account array, and the email check is an
 * exact, case-sensitive match against that list. Utility.setContext must have run first.
 */
package com.priribex.musicplayer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import priribex.library.Utility;

public class CommonClass {
    public static boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Utility.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static Account[] GetGoogleAccounts() {
        return AccountManager.get(Utility.getContext()).getAccountsByType("com.google");
    }
    public static ArrayList<String> GetGoogleAccountNames() {
        ArrayList<String> accountNames = new ArrayList<>();
        for(Account account: GetGoogleAccounts())
            accountNames.add(account.name);
        return accountNames;
    }
    public static boolean IsEmailAddressFoundInDevice(String email) {
        return GetGoogleAccountNames().contains(email);
    }
}
