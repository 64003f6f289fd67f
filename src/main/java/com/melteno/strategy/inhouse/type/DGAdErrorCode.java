/*
 * Lists ad load and playback failures, each with a fixed English message, plus an optional network
 * code and network message that toString appends. The extra fields are mutable on the enum
 * constant itself. A value set through the setters therefore stays attached to that constant for
 * every later user until it is set again.
 */
package com.melteno.strategy.inhouse.type;

import android.text.TextUtils;

public enum DGAdErrorCode {
    /**
     * 未填充
     */
    NO_FILL("No ads found."),

    /**
     * 请求太频繁
     */
    LOAD_TOO_FREQUENTLY_ERROR("Load too frequently."),

    /**
     * 服务出错
     */
    SERVER_ERROR("Unable to connect to ad server."),

    /**
     * 内部错误
     */
    INTERNAL_ERROR("Unable to serve ad due to invalid internal state."),

    /**
     * 无网络连接
     */
    NO_CONNECTION("No internet connection detected."),

    /**
     * 网络类型不支持
     */
    ADAPTER_NOT_FOUND("Unable to find Native Network or Custom Event adapter."),

    /**
     * 网络配置错误
     */
    ADAPTER_CONFIGURATION_ERROR("Native Network or Custom Event adapter was configured incorrectly."),

    /**
     * 超时
     */
    NETWORK_TIMEOUT("Third-party network failed to respond in a timely manner."),

    /**
     * 无效的状态
     */
    NETWORK_INVALID_STATE("Third-party network failed due to invalid internal state."),

    /**
     * 无效请求
     */
    NETWORK_INVALID_REQUEST("Third-party network received invalid request."),

    /**
     * 视屏不可用
     */
    VIDEO_NOT_AVAILABLE("No video loaded for ad unit."),

    /**
     * 视屏回放错误
     */
    VIDEO_PLAYBACK_ERROR("Error playing a video."),

    /**
     * 图片下载失败
     */
    IMAGE_DOWNLOAD_FAILURE("Unable to download images associated with ad."),

    NATIVE_ADAPTER_CONFIGURATION_ERROR("CustomEventNative was configured incorrectly."),

    /**
     * 未指定错误
     */
    UNSPECIFIED("Unspecified error.");

    private final String message;
    /**
     * These are zero and null until the setters are called. toString only shows them once
     * networkMessage is non-empty.
     */
    private int networkErrorCode;
    private String networkMessage;

    DGAdErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        if (!TextUtils.isEmpty(networkMessage)) {
            // Example: NO_FILL with code 3 and network message timeout prints No ads found.
            // code=3,error=timeout. With an empty network message only No ads found. is returned,
            // whatever the code is.
            return String.format("%s code=%d,error=%s", message, networkErrorCode, networkMessage);
        } else {
            return message;
        }
    }

    public int getNetworkErrorCode() {
        return networkErrorCode;
    }

    public void setNetworkErrorCode(int networkErrorCode) {
        this.networkErrorCode = networkErrorCode;
    }

    public String getNetworkMessage() {
        return networkMessage;
    }

    public void setNetworkMessage(String networkMessage) {
        this.networkMessage = networkMessage;
    }
}
