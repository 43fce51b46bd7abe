package com.larvalabs.flow.invite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.larvalabs.flow.Constants;

import retrofit.RestAdapter;

public class InviteUtil {

    /**
     * The invite server's address isn't known; Constants.url puts the replacement server in its
     * place when one is set.
     */
    private static final String INVITE_SERVER_URL = "https://invite.example.invalid";

    /**
     * The e-mail of the first Google account, else the name of the first account of any kind, else
     * null.
     */
    public static String getPrimaryUserEmail(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] googleAccounts = accountManager.getAccountsByType("com.google");
        if (googleAccounts.length > 0) {
            return googleAccounts[0].name;
        }
        Account[] accounts = accountManager.getAccounts();
        if (accounts.length > 0) {
            return accounts[0].name;
        }
        return null;
    }

    /**
     * Retrofit delivers the callbacks on the main thread on Android.
     */
    public static InviteService getInviteService() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Constants.url(INVITE_SERVER_URL))
                .build();
        return restAdapter.create(InviteService.class);
    }
}
