// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: chat login. It hands the
// connection on to the app's own XmppConnection, which talks to the IM relay through the io.rong stand-in.
package com.voip.api;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.hoochat.model.chat.XmppConnection;

public class LoginApi {

    public static Account currentAccount;
    public static boolean isConnecting;

    /**
     * Sets the current account at once; the chat login runs on a background thread.
     */
    public static void login(final Account account) {
        currentAccount = account;
        new Thread(() -> XmppConnection.getInstance().login(account.imToken, account.password), "LoginApi").start();
    }

    /**
     * Sends MessagingApi.ACTION_LOGIN_STATUS with the status under MessagingApi.EXTRA_STATUS
     * (1 connecting, 2 connected, 8 failed).
     */
    public static void sendLoginStatusBroadcast(int status) {
        if (MessagingApi.mContext == null) {
            return;
        }
        Intent intent = new Intent(MessagingApi.ACTION_LOGIN_STATUS);
        intent.putExtra(MessagingApi.EXTRA_STATUS, status);
        LocalBroadcastManager.getInstance(MessagingApi.mContext).sendBroadcast(intent);
    }
}
