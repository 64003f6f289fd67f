/*
 * Lets a caller gate tracking and learn when a server rule matches.
 */
package com.melteno.analytics.thinkingdata.control;

public interface RateControlListener {
    /**
     * 是否可以埋点
     *
     * @return boolean
     */
    boolean isOn();

    /**
     * 规则匹配成功
     */
    void onMatchingSuccess();
}
