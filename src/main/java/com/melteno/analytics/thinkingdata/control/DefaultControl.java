/*
 * Decides whether tracking is on for one label from preferences, keying them by label name unless
 * the label is DEFAULT. isOn trusts a stored enable flag first; otherwise, the first time no
 * sampling marker exists, it writes one and samples the user once, persisting only a negative
 * result, and else defers to the listener. Event checks always pass.
 */
package com.melteno.analytics.thinkingdata.control;

import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.control.config.DefaultConfiguration;
import com.melteno.common.UserPrefs;

import java.util.Random;

public class DefaultControl implements IRateControl {

    private static final String TA_USER_ENABLED_KEY = "TA_USER_ENABLED";
    private static final String TA_RAND_KEY = "TA_RAND";

    private Boolean isTAOn = null;

    private DefaultConfiguration config;
    private RateControlListener listener;

    private String ta_user_enabled_key = "";
    private String ta_rand_key = "";

    public DefaultControl(TALabel label, DefaultConfiguration configuration, RateControlListener listener) {
        this.config = configuration;
        this.listener = listener;
        initKey(label);
    }

    /**
     * True once sampling has written its marker under this label's key.
     */
    public static boolean isLegacyUser(TALabel label) {
        if (label == TALabel.DEFAULT) {
            return UserPrefs.contains(TA_RAND_KEY);
        }

        return UserPrefs.contains(String.format("%s_%s", label.toString(), TA_RAND_KEY));
    }

    @Override
    public boolean isOn() {
        // Only a stored flag or a failed sample is cached; on the listener path isTAOn stays null,
        // so each call rechecks prefs and asks the listener again.
        if (isTAOn == null) {
            if (UserPrefs.contains(ta_user_enabled_key)) {
                isTAOn = isUserEnabled();
                return isTAOn;
            }
            if (!UserPrefs.contains(ta_rand_key)) {
                UserPrefs.setBoolForKey(ta_rand_key, true);

                // rate is a percentage: with 30, nextInt(100) gives 0 to 99 and any value from 30
                // up (70%) turns tracking off; 100 skips the draw and a null config keeps
                // everyone.
                if (config != null && !(config.getRate() == 100f) && !(new Random().nextInt(100) < config.getRate())) {
                    isTAOn = false;
                    //按取样比例判断用户是否需要被记入埋点范围内
                    UserPrefs.setBoolForKey(ta_user_enabled_key, false);
                    return isTAOn;
                }
            }
            return listener == null || listener.isOn();
        }
        return isTAOn;
    }

    @Override
    public boolean isUserEnabled() {
        return UserPrefs.getBoolForKey(ta_user_enabled_key, true);
    }

    @Override
    public void userEnable(boolean enabled) {
        isTAOn = enabled;
        UserPrefs.setBoolForKey(ta_user_enabled_key, isTAOn);
    }

    @Override
    public boolean isEventOnWithName(String event) {
        return true;
    }

    @Override
    public boolean isEventOnWithType(String eventType) {
        return true;
    }

    @Override
    public String getEventType(String event) {
        return "";
    }

    private void initKey(TALabel label) {
        String prefix = "";
        if (label != TALabel.DEFAULT) {
            prefix = String.format("%s_", label.toString());
        }
        this.ta_user_enabled_key = String.format("%s%s", prefix, TA_USER_ENABLED_KEY);
        this.ta_rand_key = String.format("%s%s", prefix, TA_RAND_KEY);
    }
}
