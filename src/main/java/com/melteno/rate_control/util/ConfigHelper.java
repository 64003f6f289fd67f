/*
 * Loads a ServerConfiguration for callers in two stages: it first reports a locally stored copy,
 * then fetches a fresh copy over HTTP. requestServerConfig reads JSON cached in UserPrefs under
 * the cache key, falling back to a bundled asset, and passes any parsed result to onResult before
 * the network call is even queued. The fetch uses Retrofit with the shared Gson instance to get
 * configFileName plus a test or prod suffix from the base URL; a successful body is written back
 * to the same cache key, so it reaches onResult only on the next call, while the listener now gets
 * onRefreshSuccess or onRefreshFailure.
 */
package com.melteno.rate_control.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.melteno.common.UserPrefs;
import com.melteno.rate_control.config.ServerConfiguration;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 负责网络请求、Asset 读取、缓存管理
 */
public final class ConfigHelper {

    // ─── Configuration ────────────────────────────────────────────────────────

    public static class Configuration {
        private final Context context;
        private final String  host;
        private final String  requestPath;
        private final String  configFileName;
        private final boolean isTest;
        private final String  assetFileName;
        private final String  cacheKey;
        private final String  userEnableKey;

        private Configuration(Builder b) {
            this.context        = b.context;
            this.host           = b.host;
            this.requestPath    = b.requestPath;
            this.configFileName = b.configFileName;
            this.isTest         = b.isTest;
            this.assetFileName  = b.assetFileName;
            this.cacheKey       = b.cacheKey;
            this.userEnableKey  = b.userEnableKey;
        }

        /**
         * Host, request path and file name are required in the constructor; the rest have
         * defaults, and passing null or empty to cacheKey or userEnableKey restores the default
         * key rather than clearing it.
         */
        public static class Builder {
            private final Context context;
            private final String  host;
            private final String  requestPath;
            private final String  configFileName;
            private       boolean isTest        = false;
            private       String  assetFileName;
            private       String  cacheKey      = "rc_config_cache";
            private       String  userEnableKey = "rc_user_enable";

            public Builder(Context context, String host, String requestPath, String configFileName) {
                this.context        = context;
                this.host           = host;
                this.requestPath    = requestPath;
                this.configFileName = configFileName;
            }

            public Builder isTest(boolean v) {
                this.isTest = v;
                return this;
            }
            public Builder assetFileName(String v) {
                this.assetFileName = v;
                return this;
            }
            public Builder cacheKey(String v) {
                this.cacheKey = isEmpty(v) ? "rc_config_cache" : v;
                return this;
            }
            public Builder userEnableKey(String v) {
                this.userEnableKey = isEmpty(v) ? "rc_user_enable" : v;
                return this;
            }
            public Configuration build() {
                return new Configuration(this);
            }
        }

        public Context getContext() {
            return context;
        }

        public String getHost() {
            return host;
        }

        public String getRequestPath() {
            return requestPath;
        }

        public String getConfigFileName() {
            return configFileName;
        }

        public boolean isTest() {
            return isTest;
        }

        public String getAssetFileName() {
            return assetFileName;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public String getUserEnableKey() {
            return userEnableKey;
        }

        /** 构建 Retrofit baseUrl，保证以斜杠结尾 */
        public String getBaseUrl() {
            // Inserts a slash only when neither side supplies one, then appends a trailing slash,
            // since Retrofit rejects a base URL whose path does not end in one; host "h" and path
            // "cfg" give "h/cfg/".
            String url = (host.endsWith("/") || requestPath.startsWith("/"))
                    ? host + requestPath
                    : host + "/" + requestPath;
            return url.endsWith("/") ? url : url + "/";
        }
    }

    // ─── Listener ─────────────────────────────────────────────────────────────

    /** 结果回调 */
    public interface Listener {
        /**
         * 配置加载回调（缓存/asset）
         */
        void onResult(ServerConfiguration config);

        /**
         * 远程配置刷新成功
         */
        void onRefreshSuccess(String event, JSONObject params);

        /**
         * 远程配置刷新失败
         */
        void onRefreshFailure(String message);
    }

    private static final Gson GSON = new Gson();

    private ConfigHelper() {

    }

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * 加载配置
     * 优先走缓存/asset 同步回调 onResult，然后发起网络请求
     * 网络成功时写入缓存并回调 onRefreshSuccess，失败回调 onRefreshFailure
     */
    public static void requestServerConfig(Configuration config, Listener listener) {
        // Without a listener there is nowhere to report, so neither the cache nor the network is
        // touched.
        if (listener == null) {
            return;
        }
        if (config == null) {
            logError("ConfigHelper configuration is null", null);
            listener.onRefreshFailure("ConfigHelper configuration is null");
            return;
        }
        // Runs synchronously on the calling thread, so the stored copy is delivered before the
        // request below starts.
        loadCacheConfig(config, listener);
        request(config, listener);
    }

    // ─── 缓存 / Asset ─────────────────────────────────────────────────────────

    public static <T> T deserialize(String json, Class<T> clazz) {
        // Null, empty and unparseable JSON all give null, so callers treat a bad cache the same as
        // no cache.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    private static void loadCacheConfig(Configuration config, Listener listener) {
        String json = UserPrefs.getStringForKey(config.getCacheKey(), null);
        if (json != null) {
            ServerConfiguration loaded = deserialize(json, ServerConfiguration.class);
            // A cache entry that fails to parse falls through to the asset, just like a missing
            // entry.
            if (loaded != null) {
                listener.onResult(loaded);
                return;
            }
        }
        loadAssetConfig(config, listener);
    }

    /** 从 Asset 加载默认配置，完成后回调 onResult，失败时仅记录日志 */
    private static void loadAssetConfig(Configuration config, Listener listener) {
        String fileName = config.getAssetFileName();
        // Without an asset name nothing is reported, so onResult may not be called at all when the
        // cache is also empty.
        if (fileName == null) {
            return;
        }
        try {
            String json = readAssetFile(config.getContext(), fileName);
            ServerConfiguration loaded = deserialize(json, ServerConfiguration.class);
            if (loaded != null) {
                listener.onResult(loaded);
            }
        } catch (Exception e) {
            Log.w("ConfigHelper", "loadAssetConfig failed", e);
        }
    }

    // ─── 网络请求 ─────────────────────────────────────────────────────────────

    private static void request(Configuration config, Listener listener) {
        // For example name "cfg" with isTest false requests "cfg.prod.json" relative to the base
        // URL.
        String fileName = config.getConfigFileName() + (config.isTest() ? ".test.json" : ".prod.json");
        // A new Retrofit instance is built on every call; the shared Gson decodes the body into
        // ServerConfiguration.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(config.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .build();

        retrofit.create(ApiService.class)
                .getConfig(fileName)
                .enqueue(new Callback<ServerConfiguration>() {
                    @Override
                    public void onResponse(Call<ServerConfiguration> call, Response<ServerConfiguration> response) {
                        // A 2xx with an empty body counts as a failure, so the cache is only
                        // overwritten with a parsed configuration.
                        if (response.isSuccessful() && response.body() != null) {
                            ServerConfiguration result = response.body();
                            // The body is re-serialized rather than cached as raw text, so the
                            // cache holds only fields Gson mapped, and loadCacheConfig reads it
                            // back on a later call.
                            UserPrefs.setStringForKey(config.getCacheKey(), GSON.toJson(result));
                            // The fresh configuration itself is not handed to the listener; only a
                            // fixed event name with null params is reported.
                            listener.onRefreshSuccess("event_meta_cdn_fetch", null);
                        } else {
                            listener.onRefreshFailure(response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerConfiguration> call, Throwable t) {
                        // Throwables without a message, which Retrofit reports here for network
                        // errors and failures while building the request or decoding the response,
                        // fall back to a generic text.
                        String msg = t.getMessage();
                        listener.onRefreshFailure(msg != null ? msg : "Network error");
                    }
                });
    }

    /**
     * 一次性读取全部 Asset 文本。
     * 使用 try-with-resources 保证流异常时也能关闭底层 InputStream。
     */
    private static String readAssetFile(Context context, String fileName) throws IOException {
        AssetManager am = context.getAssets();
        StringBuilder sb = new StringBuilder();
        try (InputStream is = am.open(fileName);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline back, so line endings are normalized to '\n'; an empty
                // file yields "" and so no configuration.
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void logError(String msg, Throwable t) {
        try {
            Log.e("ConfigHelper", msg, t);
        } catch (RuntimeException ignored) {
            // Log 不可用时忽略
        }
    }

    interface ApiService {
        /**
         * The file name fills the path template and is resolved against the base URL, so with base
         * "h/cfg/" the request goes to "h/cfg/cfg.prod.json".
         */
        @GET("{fileName}")
        Call<ServerConfiguration> getConfig(@Path("fileName") String fileName);
    }

}
