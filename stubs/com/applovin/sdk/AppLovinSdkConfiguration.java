// Stand-in for the AppLovin MAX SDK: the configuration an initialised SDK runs with.
package com.applovin.sdk;

import java.util.List;

public class AppLovinSdkConfiguration {
    private final AppLovinSdkInitializationConfiguration initConfiguration;

    public AppLovinSdkConfiguration(AppLovinSdkInitializationConfiguration initConfiguration) {
        this.initConfiguration = initConfiguration;
    }

    public List<String> getAdUnitIds() {
        return initConfiguration.getAdUnitIds();
    }
}
