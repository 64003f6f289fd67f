/*
 * Mutable holder of the customer-service settings, with a getter and setter for each field. Unset
 * fields keep Java's defaults: null for strings, lists and arrays, and 0 or false for the rest.
 * AIHelpProvider reads the AIHelp app and entrance ids, the language and the user id from it.
 */
package com.melteno.techhub.customerservice;

import java.util.List;

/**
 * Customer-service settings: the game's JSON config and the controller config fetched from the CDN.
 */
public class CustomerServiceConfig {
    /**
     * False until it is set.
     */
    private boolean globalEnabled;
    /**
     * Passed to the AIHelp SDK at set-up. AIHelpProvider.updateLanguage changes the SDK's language
     * without writing it back here.
     */
    private String language;
    private String emailRecipient;
    private String emailSubject;
    private String emailBody;
    /**
     * A null or empty id makes AIHelpProvider.show skip the SDK login.
     */
    private String userId;
    private String userCountry;
    private String userInfo;
    private int userLevel;
    private int userActiveDay;
    private int userCohortDay;
    private String controllerCdnUrl;
    /**
     * AIHelpProvider starts the SDK only when this id and the entrance id are both non-empty.
     */
    private String aiHelpAppId;
    /**
     * Also the entrance that AIHelpProvider.show opens.
     */
    private String aiHelpEntranceId;
    /**
     * The getter and setter hand over this list itself, so a caller's later changes to it show in
     * the config.
     */
    private List<String> aiHelpCountries;
    private int aiHelpRatio;
    /**
     * The range arrays are also stored and returned as they are, without copying, so changes made
     * through either reference are shared.
     */
    private int[] aiHelpLevelRange;
    private int[] aiHelpActiveDayRange;
    private int[] aiHelpCohortDayRange;

    /**
     * Sets only the user country; every other field goes through the setters on the built config.
     */
    public static class Builder {
        /**
         * Each builder holds one instance, and build returns it every time. Calls made after build
         * change a config already handed out, and two builds return the same object.
         */
        private final CustomerServiceConfig config = new CustomerServiceConfig();

        public Builder setUserCountry(String userCountry) {
            config.setUserCountry(userCountry);
            return this;
        }

        public CustomerServiceConfig build() {
            return config;
        }
    }

    public boolean isGlobalEnabled() {
        return globalEnabled;
    }

    public void setGlobalEnabled(boolean globalEnabled) {
        this.globalEnabled = globalEnabled;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEmailRecipient() {
        return emailRecipient;
    }

    public void setEmailRecipient(String emailRecipient) {
        this.emailRecipient = emailRecipient;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getEmailBody() {
        return emailBody;
    }

    public void setEmailBody(String emailBody) {
        this.emailBody = emailBody;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserCountry() {
        return userCountry;
    }

    public void setUserCountry(String userCountry) {
        this.userCountry = userCountry;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    public int getUserActiveDay() {
        return userActiveDay;
    }

    public void setUserActiveDay(int userActiveDay) {
        this.userActiveDay = userActiveDay;
    }

    public int getUserCohortDay() {
        return userCohortDay;
    }

    public void setUserCohortDay(int userCohortDay) {
        this.userCohortDay = userCohortDay;
    }

    public String getControllerCdnUrl() {
        return controllerCdnUrl;
    }

    public void setControllerCdnUrl(String controllerCdnUrl) {
        this.controllerCdnUrl = controllerCdnUrl;
    }

    public String getAiHelpAppId() {
        return aiHelpAppId;
    }

    public void setAiHelpAppId(String aiHelpAppId) {
        this.aiHelpAppId = aiHelpAppId;
    }

    public String getAiHelpEntranceId() {
        return aiHelpEntranceId;
    }

    public void setAiHelpEntranceId(String aiHelpEntranceId) {
        this.aiHelpEntranceId = aiHelpEntranceId;
    }

    public List<String> getAiHelpCountries() {
        return aiHelpCountries;
    }

    public void setAiHelpCountries(List<String> aiHelpCountries) {
        this.aiHelpCountries = aiHelpCountries;
    }

    public int getAiHelpRatio() {
        return aiHelpRatio;
    }

    public void setAiHelpRatio(int aiHelpRatio) {
        this.aiHelpRatio = aiHelpRatio;
    }

    public int[] getAiHelpLevelRange() {
        return aiHelpLevelRange;
    }

    public void setAiHelpLevelRange(int[] aiHelpLevelRange) {
        this.aiHelpLevelRange = aiHelpLevelRange;
    }

    public int[] getAiHelpActiveDayRange() {
        return aiHelpActiveDayRange;
    }

    public void setAiHelpActiveDayRange(int[] aiHelpActiveDayRange) {
        this.aiHelpActiveDayRange = aiHelpActiveDayRange;
    }

    public int[] getAiHelpCohortDayRange() {
        return aiHelpCohortDayRange;
    }

    public void setAiHelpCohortDayRange(int[] aiHelpCohortDayRange) {
        this.aiHelpCohortDayRange = aiHelpCohortDayRange;
    }
}
