/*
 * Callback interface that receives an account id string through onAccountId.
 */
package com.melteno.analytics.thinkingdata;

public interface ThinkingDataAccountIdListener {

    void onAccountId(String accountId);
}
