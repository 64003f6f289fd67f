/*
 * Gson fills the three fields of the app_version filter by their JSON names, and the class has no
 * setters.
 */
package com.melteno.analytics.thinkingdata.control.config.rule;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The app_version filter of a rule: inclusive bounds and a list of exact versions. Each part may
 * be absent.
 */
public class AppVersion {

    /**
     * A key missing from the JSON leaves its field null, and the matching getter then returns
     * null.
     */
    @SerializedName("max_version")
    private String maxVersion;
    @SerializedName("min_version")
    private String minVersion;
    @SerializedName("version_list")
    private List<String> versionList;

    public String getMaxVersion() {
        return maxVersion;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public List<String> getVersionList() {
        return versionList;
    }
}
