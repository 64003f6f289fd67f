/*
 * Declares the rate-control queries: an overall switch, a persisted user opt-in, and per-event
 * checks by category, with names mapped to categories.
 */
package com.melteno.rate_control;

public interface RateControl {

  /**
   * 当前 SDK 是否整体开启。
   */
  boolean isOn();

  /**
   * 查询用户自身的开关状态。
   */
  boolean isUserEnabled();

  /**
   * 更新本地用户开关。
   */
  void userEnable(boolean enable);

  /**
   * 根据事件分类判定是否允许上报。
   */
  boolean isEventOnWithType(String eventType);

  /**
   * 让外部直接按事件名称判断是否允许上报。
   */
  boolean isEventOnWithName(String eventName);

  /**
   * 调用方传入事件名，返回其所属业务分类。
   */
  String getEventType(String event);
}
