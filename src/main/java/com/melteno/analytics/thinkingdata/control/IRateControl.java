package com.melteno.analytics.thinkingdata.control;

/**
 * Decides whether tracking is on globally, for each event or for each event type. It also holds
 * the user's own enable switch.
 */
public interface IRateControl {
    /**
     * 是否能埋点
     *
     * @return boolean
     */
    boolean isOn();

    /**
     * 是否能埋入指定事件
     *
     * @param event 事件
     * @return boolean
     */
    boolean isEventOnWithName(String event);

    /**
     * 是否能埋入指定事件类型
     *
     * @param eventType 事件类型
     * @return boolean
     */
    boolean isEventOnWithType(String eventType);

    /**
     * 用户是否允许埋点
     *
     * @return boolean
     */
    boolean isUserEnabled();

    /**
     * 设置用户是否允许埋点
     *
     * @param enabled boolean
     */
    void userEnable(boolean enabled);

    /**
     * 获取事件类型
     *
     * @param eventName 事件名
     * @return String
     */
    String getEventType(String eventName);
}
