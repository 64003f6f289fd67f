/*
 * Loads the server configuration for a listener in two stages: a local copy first, then a network
 * refresh. requestServerConfig passes the cached JSON from UserPrefs to onResult if it parses;
 * otherwise it reads the bundled asset file. It then fetches a package-specific test or prod JSON
 * file with Retrofit. A response that parses is written to the cache and reported only through
 * onRefreshSuccess, so it reaches onResult on a later requestServerConfig call. A missing or
 * unparsable local configuration throws in debug builds and is only logged otherwise.
 */
package com.melteno.analytics.thinkingdata.control.util;

import android.util.Log;

import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.FileUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class ConfigHelper {

    public interface Listener {
        void onResult(ServerConfiguration configuration);

        void onRefreshSuccess();

        void onRefreshFailure(String error);
    }

    /**
     * Read each time request builds its Retrofit client, so setHost only affects requests started
     * after it is called.
     */
    private static String host = "https://res.config.example";

    public static void setHost(String host) {
        ConfigHelper.host = host;
    }

    private static final Gson gson = new Gson();

    public static void requestServerConfig(Listener listener, TALabel label, boolean isTest) {
        loadCacheConfig(listener, label);
        // For example, package com.x.app with isTest true fetches "com.x.app.test.json" relative
        // to the base URL.
        String fileName = AppContext.getContext().getPackageName() + (isTest ? ".test.json" : ".prod.json");
        // The refresh is started whether or not a local configuration was delivered, so the
        // listener can receive onResult followed by one of the refresh callbacks.
        request(fileName, listener, label);
    }

    private static final String configCacheKey = "ta_server_config_key";

    private static void loadCacheConfig(Listener listener, TALabel label) {
        // A missing key, an empty stored value or JSON that fails to parse all fall through to the
        // asset file.
        if (UserPrefs.contains(configCacheKey)) {
            ServerConfiguration configuration = deserialize(UserPrefs.getStringForKey(configCacheKey, ""),
                    ServerConfiguration.class);
            if (null != configuration) {
                listener.onResult(configuration);
                return;
            }
        }
        loadAssetConfig(listener, label);
    }

    private static void loadAssetConfig(Listener listener, TALabel label) {
        //加载本地assert配置
        FileUtil.readAssetFileDataAsync(AppContext.getContext(), "ta_server_config.json", s -> {
            // In a debug build debugCrash throws here, inside the read callback, so the steps
            // after it do not run.
            if (s == null || s.isEmpty()) {
                debugCrash("本地资源未配置", label);
            }
            ServerConfiguration configuration = deserialize(s, ServerConfiguration.class);
            if (null == configuration) {
                debugCrash("ta_server_config.json 解析失败", label);
            }
            listener.onResult(configuration);
        });
    }

    /**
     * Logs under the label's ThinkingData tag, and throws IllegalStateException only when the app
     * runs in debug mode; release builds continue past the failure.
     */
    private static void debugCrash(String message, TALabel label) {
        Log.e(ThinkingData.sharedInstance(label).TAG, message);
        if (AppContext.getInstance().isDebug()) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Retrofit turns this into a GET of the base URL plus fileName, with the name URL-encoded as a
     * path segment.
     */
    private interface ApiService {
        @GET("{fileName}")
        Call<JsonObject> getData(@Path("fileName") String fileName);
    }


    private static void request(String fileName, Listener listener, TALabel label) {
        // Builds a new client for each request. The base URL ends with a slash, which Retrofit
        // needs to resolve the relative file name beneath it.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(host + "/platform/ta/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        final ApiService apiService = retrofit.create(ApiService.class);
        final Call<JsonObject> call = apiService.getData(fileName);
        // enqueue runs asynchronously, and on Android Retrofit delivers these callbacks on the
        // main thread.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The body has already been parsed into a JsonObject by the Gson converter. It is
                // turned back into a string so that the same text can be mapped to
                // ServerConfiguration and then cached.
                if (response.isSuccessful() && (response.body() != null)) {
                    ServerConfiguration configuration = deserialize(response.body().toString(),
                            ServerConfiguration.class);
                    if (null == configuration) {
                        // In debug mode this throws before onRefreshFailure is reached; in release
                        // the HTTP status message is reported as the error.
                        debugCrash("线上配置解析失败", label);
                        listener.onRefreshFailure(response.message());
                    } else {
                        Log.i(ThinkingData.sharedInstance(label).TAG, "onResponse success");
                        // Only JSON that parsed is cached here, and loadCacheConfig reads it back
                        // on the next request.
                        UserPrefs.setStringForKey(configCacheKey, response.body().toString());
                        // Records a global analytics event for the successful fetch before the
                        // listener is notified.
                        ThinkingData.sharedInstance(label).trackGlobalEvent("event_meta_cdn_fetch", null);
                        listener.onRefreshSuccess();
                    }
                } else {
                    Log.e(ThinkingData.sharedInstance(label).TAG, "onResponse failure: " + response.message());
                    listener.onRefreshFailure(response.message());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Covers transport errors and converter errors, such as a body that is not a JSON
                // object.
                Log.e(ThinkingData.sharedInstance(label).TAG, "onFailure: " + t.getMessage());
                listener.onRefreshFailure(t.getMessage());
            }
        });
    }

    /**
     * Returns null for null, empty or unparsable input instead of throwing; callers test for null
     * to pick a fallback or report a failure.
     */
    public static <T> T deserialize(String value, Class<T> clazz) {
        if (null == value || value.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(value, clazz);
        } catch (Exception e) {
            return null;
        }
    }

}
