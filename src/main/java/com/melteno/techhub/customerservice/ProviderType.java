/*
 * Names the two support channels, one for each kind of ISupportProvider.
 */
package com.melteno.techhub.customerservice;

public enum ProviderType {
    AIHelp,
    Email
}
