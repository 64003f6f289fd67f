/*
 * Told when the ThinkingData back end's account logs in or out.
 */
package com.melteno.analytics.thinkingdata;

public interface ThinkingDataLoginHandler {

    void onLoggedIn(String accountId);

    void onLoggedOut();
}
