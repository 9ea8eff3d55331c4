package com.torbedor.app.account.api;

/**
 * The user of this install: a visitor registered with the server, or a user logged in by phone
 * or WeChat.
 */
public interface IAccount {
    enum AccountStatus { VISITOR, LOGIN }

    enum AccountLoginBy { NONE, PHONE, WECHAT }

    /** The account name; empty until the visitor is registered. */
    String getName();

    AccountStatus getStatus();

    AccountLoginBy getLoginBy();

    /** Logged in by phone or WeChat, not only a visitor. */
    boolean isLogin();

    /** Forgets that the balance changed since the user last looked at it. */
    void clearBalanceUpdateFlag();

    void addAccountStatusListener(IAccountStatusListener listener);

    void removeAccountStatusListener(IAccountStatusListener listener);

    void setExtra(String key, String value);

    /** Registers this install as a visitor with the server (blocking: call it off the main thread). */
    void register();
}
