/*
 * Holds default preference key names, event names used for metadata reporting, and the biz
 * category that event lookup falls back to.
 */
package com.melteno.rate_control;

public final class RateControlConstants {
  public static final String DEFAULT_USER_ENABLE_KEY = "rc_user_enable";
  public static final String DEFAULT_CONFIG_CACHE_KEY = "rc_config_cache";
  public static final String MATCH_METADATA_EVENT = "event_meta_cfg";
  public static final String CDN_FETCH_EVENT = "event_meta_cdn_fetch";
  public static final String EVENT_TYPE_BIZ = "biz";

  private RateControlConstants() {
  }
}
