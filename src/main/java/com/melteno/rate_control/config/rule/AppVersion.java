/*
 * Gson-bound holder for a version rule, filled from JSON keys only; there are no setters.
 */
package com.melteno.rate_control.config.rule;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 版本规则：max/min 为闭区间边界，version_list 为精确版本列表，均可缺省。
 */
public class AppVersion
{

    @SerializedName("max_version")
    private String maxVersion;

    @SerializedName("min_version")
    private String minVersion;

    @SerializedName("version_list")
    private List<String> versionList;

    /**
     * Each getter returns null when its key is absent from the JSON, the list included.
     */
    public String getMaxVersion()
    {
        return maxVersion;
    }

    public String getMinVersion()
    {
        return minVersion;
    }

    public List<String> getVersionList()
    {
        return versionList;
    }

}
