package com.melteno.baselink.monitor;

import java.util.Map;

/**
 * 宿主层异常监听器接口。
 */
public interface IExceptionListener {
    /**
     * 当异常事件被捕获并尝试 BaseLinkAnalytics 上报后回调。
     *
     * @param eventName  "dg_app_exception" 或 "dg_anr_event"
     * @param properties 事件完整属性，和发送给 BaseLinkAnalytics 的 payload 一致
     */
    void onExceptionCaptured(String eventName, Map<String, Object> properties);
}
