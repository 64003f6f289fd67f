// Stand-in for the AppLovin MAX SDK: the waterfall an ad came through.
package com.applovin.mediation;

public class MaxAdWaterfallInfo {
    private final String testName;

    public MaxAdWaterfallInfo(String testName) {
        this.testName = testName;
    }

    public String getTestName() {
        return testName;
    }
}
