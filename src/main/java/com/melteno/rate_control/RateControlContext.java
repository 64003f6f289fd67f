/*
 * Supplies the host app's rule inputs: ids for whitelisting and sampling buckets, country,
 * version, user tag, install age, and log/debug flags.
 */
package com.melteno.rate_control;

public interface RateControlContext {

  /**
   * 提供根据分桶做百分比抽样的稳定主键。
   */
  String getUuid();

  String getAccountId();

  String getDeviceId();

  /**
   * 当前国家代码，优先于设备国家码用于规则匹配。
   */
  String getCountryCode();

  /**
   * 当前版本号，用于版本约束匹配。
   */
  String getAppVersion();

  /**
   * 用户标签；命中 userTag 规则会用到。
   */
  String getUserTag();

  int getUserInstallDay();

  boolean isLogEnabled();

  /**
   * debug 环境下允许抛出异常。
   */
  boolean isDebug();
}
