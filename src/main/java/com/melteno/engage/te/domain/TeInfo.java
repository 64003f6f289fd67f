/*
 * Provides one lazily created access point for info state, event tracking and activate-data
 * checks, forwarding each call to one of three collaborators. Construction builds TeInfoData over
 * the shared TeUserPrefs, then a TeTATracker and a TeInfoCheck that both receive that same
 * TeInfoData instance. Setting client activate data immediately runs the check against it. The TA_
 * methods go to the tracker, and the remaining getters and setters go to TeInfoData.
 */
package com.melteno.engage.te.domain;

import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEStrategyInfo;

import java.util.List;

public class TeInfo {

    /**
     * Not volatile; it is read and written only inside the synchronized getInstance, which
     * provides the needed visibility across threads.
     */
    private static TeInfo INSTANCE = null;

    private TeInfoData infoData;
    private TeTATracker taTracker;
    private TeInfoCheck infoCheck;

    private TeInfo() {
        initStaticArgs();
    }

    /**
     * Order matters: taTracker and infoCheck are handed the infoData and taTracker fields, so
     * building them before those fields are assigned would pass null.
     */
    private void initStaticArgs() {
        infoData = new TeInfoData(TeUserPrefs.getInstance());
        taTracker = new TeTATracker(infoData, TeTAData.getInstance());
        infoCheck = new TeInfoCheck(infoData, taTracker,
                TeTAData.getInstance(), TeNetworkManager.getInstance(), ClientDataAnalytics.getInstance());
    }

    /**
     * Synchronized so that concurrent first calls build a single TeInfo. The lock is held while
     * the collaborators' own getInstance calls run, and every later call still takes the lock.
     */
    public static synchronized TeInfo getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TeInfo();
        }
        return INSTANCE;
    }

    /**
     * initStaticArgs does not call this, so loading from prefs through this path happens only when
     * a caller invokes it.
     */
    public void getInfoFromPrefs() {
        infoData.getInfoFromPrefs();
    }

    public void setUserId(String user_id) {
        infoData.setUserId(user_id);
    }

    public String getUserId() {
        return infoData.getUserId();
    }

    public void setABTestConfig(TEABtestConfig abtest_config) {
        infoData.setABTestConfig(abtest_config);
    }

    public TEABtestConfig getABTestConfig(String placement) {
        return infoData.getABTestConfig(placement);
    }

    /**
     * Stores first and then checks, so checkActivateData runs against the data just set rather
     * than the previous value.
     */
    public void setClientActivateData(TeActivateData activateData) {
        infoData.setClientActivateData(activateData);
        checkActivateData();
    }

    public String getTplId(String placement) {
        return infoData.getTplId(placement);
    }

    public TeActivateData getClientActivateData() {
        return infoData.getClientActivateData();
    }

    public void setServerActivateData(String placement, TEABtestConfig config) {
        infoData.setServerActivateData(placement, config);
    }

    public TeActivateData getServerActivateData(String placement) {
        return infoData.getServerActivateData(placement);
    }

    public void setActivityStrategyInfo(TEStrategyInfo strategyInfo) {
        infoData.setActivityStrategyInfo(strategyInfo);
    }

    public String getActivityStrategyInfo(String placement) {
        return infoData.getActivityStrategyInfo(placement);
    }

    public void setABTestStrategyInfo(TEStrategyInfo strategyInfo) {
        infoData.setABTestStrategyInfo(strategyInfo);
    }

    public String getABTestStrategyInfo(String placement) {
        return infoData.getABTestStrategyInfo(placement);
    }

    public void setAbTestOver(String placement) {
        infoData.setAbTestOver(placement);
    }

    public boolean getAbTestOver(String placement) {
        return infoData.getAbTestOver(placement);
    }

    public void setCurrTimestamp(String placement) {
        infoData.setCurrTimestamp(placement);
    }

    public long getEnterTimestamp(String placement) {
        return infoData.getEnterTimestamp(placement);
    }

    public void setTimeDuration(String placement, int days) {
        infoData.setTimeDuration(placement, days);
    }

    public long getTimeDuration(String placement) {
        return infoData.getTimeDuration(placement);
    }

    public boolean isOutOfTime(String placement) {
        return infoData.isOutOfTime(placement);
    }

    public boolean isInABTest(String placement) {
        return infoData.isInABTest(placement);
    }

    public String getStrategyInfo(String placement) {
        return infoData.getStrategyInfo(placement);
    }

    public String getStrategyId(String placement) {
        return infoData.getStrategyId(placement);
    }

    public String getExpInfo(String placement) {
        return infoData.getExpInfo(placement);
    }

    public void cleanActivity(String[] placement) {
        infoData.cleanActivity(placement);
    }

    /**
     * The array form clears several placements in one call, and the single-placement overload
     * below handles one; both go to TeInfoData.
     */
    public void cleanABTest(String[] placement) {
        infoData.cleanABTest(placement);
    }

    public void cleanABTest(String placement) {
        infoData.cleanABTest(placement);
    }

    public void setCleanABTest2Prefs() {
        infoData.setCleanABTest2Prefs();
    }

    public void setActivateFinish(String placement) {
        infoData.setActivateFinish(placement);
    }

    public void setActivating(String placement, boolean is_activating) {
        infoData.setActivating(placement, is_activating);
    }

    /**
     * Public as well, so the check can be re-run without setting new activate data.
     */
    public void checkActivateData() {
        infoCheck.checkActivateData();
    }

    /**
     * The TA_ methods only forward; which event is sent and with what properties is decided in
     * TeTATracker.
     */
    public void TA_setConfigTAProperty() {
        taTracker.TA_setConfigTAProperty();
    }

    public void TA_stateDetailProperty() {
        taTracker.TA_stateDetailProperty();
    }

    public void TA_enterGroup(String placement, boolean is_activating, String group_id) {
        taTracker.TA_enterGroup(placement, is_activating, group_id);
    }

    /**
     * Same as the overload above but also passes a trigger value through to the tracker.
     */
    public void TA_enterGroup(String placement, String trigger, boolean is_activating, String group_id) {
        taTracker.TA_enterGroup(placement, trigger, is_activating, group_id);
    }

    public void TA_enterGroupActivate(String placement) {
        taTracker.TA_enterGroupActivate(placement);
    }

    public void TA_firstGetStrategy(String placement){
        taTracker.TA_firstGetStrategy(placement);
    }

    public void TA_strategyChange(String placement){
        taTracker.TA_strategyChange(placement);
    }


    public void TA_ConfigRequest(String[] placements, String plan_name) {
        taTracker.TA_ConfigRequest(placements, plan_name);
    }

    public void TA_ConfigResponse(String[] sp_placements, List<String> loaded_placements, boolean status, String type, String comments, String trigger) {
        taTracker.TA_ConfigResponse(sp_placements, loaded_placements, status, type, comments, trigger);
    }

    public void TA_NoConfig(String fail_msg) {
        taTracker.TA_NoConfig(fail_msg);
    }

    public void TA_ReverseEnterGroup(String placement) {
        taTracker.TA_ReverseEnterGroup(placement);
    }

    public void TA_ExpTreatmentReverse(String placement) {
        taTracker.TA_ExpTreatmentReverse(placement);
    }

}
