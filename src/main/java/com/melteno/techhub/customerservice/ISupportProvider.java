/*
 * Each channel gets its config through initialize, reports through isAvailable whether show can
 * run, and drops its state in close.
 */
package com.melteno.techhub.customerservice;

/**
 * A way of giving the player support: AIHelp or an e-mail to the support address.
 */
public interface ISupportProvider {
    void initialize(CustomerServiceConfig config);

    boolean isAvailable();

    void show();

    void close();

    void updateLanguage(String language);

    void fetchUnreadInfo();
}
