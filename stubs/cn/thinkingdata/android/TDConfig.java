/*
 * Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android): the configuration that an SDK
 * instance is created from. Only the members that the project calls.
 */
package cn.thinkingdata.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TDConfig {

    public enum ModeEnum {
        DEBUG,
        NORMAL
    }

    private static final Map<String, TDConfig> sInstances = new HashMap<>();

    final Context mContext;
    final String mAppId;
    final String mServerUrl;
    ModeEnum mMode = ModeEnum.NORMAL;

    private TDConfig(Context context, String appId, String serverUrl) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAppId = appId;
        mServerUrl = serverUrl;
    }

    /**
     * One configuration for each app id.
     */
    public static synchronized TDConfig getInstance(Context context, String appId, String serverUrl) {
        TDConfig config = sInstances.get(appId);
        if (config == null) {
            config = new TDConfig(context, appId, serverUrl);
            sInstances.put(appId, config);
        }
        return config;
    }

    /**
     * Only stored and printed in the init log here; in the ThinkingData SDK, DEBUG mode also
     * changes how events are sent.
     */
    public void setMode(ModeEnum mode) {
        mMode = mode;
    }
}
