/*
 * Holds one AB test's activation conditions next to the client values they are checked against, as
 * a plain bean. The server-side condition fields have getters only, so only a parser that writes
 * fields directly can fill them. The client-side fields and the shared string fields have setters
 * as well, and client_system_activate grows one entry at a time through its add method.
 */
package com.melteno.engage.te.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Activation conditions of an AB test config as the server sends them (checkLevel to
 * system_activate, read from the config's activateConditions by their JSON names), and the
 * client's own values that TeInfoCheck compares with them (the same string fields, and curr*,
 * totalPaidAmount, client_system_activate). A range is [lower, upper] with upper -1 for no bound;
 * 0 or an empty value means no condition.
 */
public class TeActivateData {
    private String id;
    private int checkLevel;
    private int checkLevel_gte;
    private int checkLevel_gt;
    /**
     * Example: levelRange {5, -1} accepts level 5 and above, and {5, 10} accepts levels 5 through
     * 10.
     */
    private int[] levelRange;
    private int[] cohortDay;
    private int[] activeDay;
    private int[] total_rv_watch_num;
    private int[] lastweek_rv_watch_num;
    private int[] total_fs_watch_num;
    private int[] lastweek_fs_watch_num;
    /**
     * The paid ranges use the same two-element form, with floats, for example {0.99, -1}.
     */
    private float[] total_paid_amount;
    private float[] lastweek_paid_amount;
    private String system_activate;
    private String bundleId;
    private String countrycode;
    private String adNetwork;
    private String media_source;
    private String campaign;
    private String appVersion;
    /**
     * Client values stay 0 or null until their setters run.
     */
    private int currLevel;
    private int currCohortDays;
    private int currActiveDays;
    private float totalPaidAmount;
    /**
     * This stays null until the first add, so its getter returns null rather than an empty list.
     */
    private List<String> client_system_activate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCheckLevel() {
        return checkLevel;
    }

    public int getCheckLevel_gte() {
        return checkLevel_gte;
    }

    public int getCheckLevel_gt() {
        return checkLevel_gt;
    }

    /**
     * Array getters return the stored array itself, so a caller's changes alter this object.
     */
    public int[] getLevelRange() {
        return levelRange;
    }

    public int[] getCohortDay() {
        return cohortDay;
    }

    public int[] getActiveDay() {
        return activeDay;
    }

    public int[] getTotal_rv_watch_num() {
        return total_rv_watch_num;
    }

    public int[] getLastweek_rv_watch_num() {
        return lastweek_rv_watch_num;
    }

    public int[] getTotal_fs_watch_num() {
        return total_fs_watch_num;
    }

    public int[] getLastweek_fs_watch_num() {
        return lastweek_fs_watch_num;
    }

    public float[] getTotal_paid_amount() {
        return total_paid_amount;
    }

    public float[] getLastweek_paid_amount() {
        return lastweek_paid_amount;
    }

    public String getSystem_activate() {
        return system_activate;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public void setAdNetwork(String adNetwork) {
        this.adNetwork = adNetwork;
    }

    public String getMedia_source() {
        return media_source;
    }

    public void setMedia_source(String media_source) {
        this.media_source = media_source;
    }

    public String getCampaign() {
        return campaign;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getCurrLevel() {
        return currLevel;
    }

    public void setCurrLevel(int currLevel) {
        this.currLevel = currLevel;
    }

    public int getCurrCohortDays() {
        return currCohortDays;
    }

    public void setCurrCohortDays(int currCohortDays) {
        this.currCohortDays = currCohortDays;
    }

    public int getCurrActiveDays() {
        return currActiveDays;
    }

    public void setCurrActiveDays(int currActiveDays) {
        this.currActiveDays = currActiveDays;
    }

    public float getTotalPaidAmount() {
        return totalPaidAmount;
    }

    public void setTotalPaidAmount(float totalPaidAmount) {
        this.totalPaidAmount = totalPaidAmount;
    }

    public List<String> getClient_system_activate() {
        return client_system_activate;
    }

    // An entry already present is not added again.
    public void addClient_system_activate(String activate) {
        // The list is created on the first add.
        if (client_system_activate == null) {
            client_system_activate = new ArrayList<>();
        }
        // The duplicate check uses equals, so entries keep their first-insertion order without
        // repeats.
        if (!client_system_activate.contains(activate)) {
            client_system_activate.add(activate);
        }
    }
}
