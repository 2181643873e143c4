package com.calvarix.android.interfaces;

/**
 * Told the outcome of a sign-in, sign-out or token check, so the screen can reload what depends
 * on the account.
 */
public interface IAuthentificationListener {
    void loadPreferencesData();

    void loginSuccess();

    void loginFailed();

    void logoutSuccess();
}
