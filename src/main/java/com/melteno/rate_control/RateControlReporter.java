package com.melteno.rate_control;

import org.json.JSONObject;

/**
 * 将 SDK 内部的策略命中结果交给业务侧处理的上报回调。
 */
public interface RateControlReporter {
  /**
   * 报告规则命中的元数据。
   */
  void onMatchMetadata(String eventName, JSONObject metadata);
}
