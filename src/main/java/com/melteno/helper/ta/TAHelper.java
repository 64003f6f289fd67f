/*
 * Forwards ad mediation events, in-app purchase callbacks and startup settings to the DEFAULT
 * ThinkingData analytics instance, and tells registered listeners when that instance has started.
 * init() runs once: it reads metadata, configures the instance in initDefaultTA, then registers
 * the ad and billing listeners that turn callbacks into tracked events. The instance starts on one
 * of two paths. Legacy users start at once with local rate control, and everyone else waits for a
 * server configuration. Either path ends in initCompleted. The purchase callbacks share
 * sPurchasingSku and sPurchasingTransactionId, which link a purchase start to its finish or
 * failure.
 */
package com.melteno.helper.ta;

import android.text.TextUtils;

import com.lanvavo.diguogameshow.AppConfig;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.MeltenoStaListener;
import com.lanvavo.diguogameshow.FGHelper;
import com.melteno.analytics.thinkingdata.Info;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.ThinkingDataImpl;
import com.melteno.analytics.thinkingdata.ThinkingDataListener;
import com.melteno.analytics.thinkingdata.ThinkingDataLoginHandler;
import com.melteno.analytics.thinkingdata.banner.BannerAdConfig;
import com.melteno.analytics.thinkingdata.control.DefaultControl;
import com.melteno.analytics.thinkingdata.control.RateControlListener;
import com.melteno.analytics.thinkingdata.control.ServerControl;
import com.melteno.analytics.thinkingdata.control.config.DefaultConfiguration;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.melteno.analytics.thinkingdata.control.util.ConfigHelper;
import com.melteno.billing.IUnityPurchase;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.melteno.billing.UnityIapCallback;
import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.StringUtil;
import com.melteno.common.util.Util;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.listener.DGAdRevenueListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.sdk.TA;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnitySta;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class TAHelper {

    private final static String TAG = "TAHelper";

    /**
     * Metadata keys passed to Util.getMetaData and Util.getMetaDataBoolean during init; the app id
     * and server URL must both be present for the DEFAULT instance to be configured.
     */
    public static final String THINKING_DATA_APP_ID = "com.melteno.thinkingdata.appid";
    public static final String THINKING_DATA_SERVER_URL = "com.melteno.thinkingdata.url";
    public static final String THINKING_BUNDLE_ID = "com.melteno.thinkingdata.bundleid";
    public static final String THINKING_BANNER_REVENUE = "com.melteno.thinkingdata.banner.revenue";
    /**
     * Set once in init from THINKING_BANNER_REVENUE. It decides whether a banner config is built
     * and whether banner revenue is recorded, and it stays false if init is never called.
     */
    private static boolean enableBannerRevenue = false;

    /**
     * Read and written only inside the synchronized addListener and initCompleted, so a listener
     * registering at the same moment as completion gets onInitialized exactly once, from whichever
     * of the two runs second.
     */
    private static boolean isInitCompleted = false;

    private static final Event<Listener> listeners = new Event<>();

    /**
     * A listener added after start-up completes is called right away with a null error, so callers
     * need not check whether init has finished.
     */
    public static synchronized void addListener(Listener listener) {
        listeners.addListener(listener);
        if (isInitCompleted) {
            listener.onInitialized(null);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.removeListener(listener);
    }

    /**
     * In the shown code the error argument is always null, meaning success; a failed server
     * configuration request produces no callback at all.
     */
    public interface Listener {
        void onInitialized(String error);
    }

    /**
     * Reached from both start paths in initDefaultTA. When the server configuration result is null
     * this is never called, so listeners are never notified.
     */
    private static synchronized void initCompleted() {
        isInitCompleted = true;
        listeners.notifyListeners(listener -> listener.onInitialized(null));
    }

    /**
     * Guards init so that only its first call does any work.
     */
    private static final AtomicBoolean sInitialized = new AtomicBoolean(false);

    public static void init() {
        // compareAndSet lets exactly one caller through even when several threads race. Later
        // calls return, so the ad and billing listeners are never registered twice, which would
        // duplicate every tracked event.
        if (!sInitialized.compareAndSet(false, true)) {
            DGLog.w(TAG, "init() already called, ignore.");
            return;
        }
        DGLog.i(TAG, "version : 1.1.4-server-control");

        // Must be read before initDefaultTA, which checks it when deciding whether to build the
        // banner config.
        enableBannerRevenue = Util.getMetaDataBoolean(THINKING_BANNER_REVENUE, false);
        TA.setImpl(new ThinkingDataImpl());
        TA.enableTrackRevenue(true);
        initDefaultTA();
        // Country codes delivered later by MeltenoSta replace the one taken from UnitySta in
        // initDefaultTA; network info is ignored.
        MeltenoSta.addListener(new MeltenoStaListener() {
            @Override
            public void onIP(String ip, String countryCode, boolean isTaOn) {
                Info.setCountryCode(countryCode);
            }

            @Override
            public void onNetworkInfo(String networkInfo) {

            }
        });

        // These are registered straight away, without waiting for initCompleted, so ad and billing
        // callbacks can arrive before the server configuration has started the instance.
        addAdListener();
        addBillingListener();
    }

    /**
     * Configures the DEFAULT instance, attaches the tracking and login hooks, then starts it with
     * either local or server rate control, signalling initCompleted once it has started.
     */
    private static void initDefaultTA() {
        final String taAppId = Util.getMetaData(THINKING_DATA_APP_ID);
        final String taServerURl = Util.getMetaData(THINKING_DATA_SERVER_URL);

        // If either metadata value is missing, the instance is not configured or given its ids.
        // The listener, login handler and start logic below still run.
        if (taAppId != null && taServerURl != null) {
            ThinkingData.sharedInstance(TALabel.DEFAULT).setLog(AppContext.getInstance().isEnableLog());
            ThinkingData.sharedInstance(TALabel.DEFAULT).setDebug(AppContext.getInstance().isDebug());
            ThinkingData.sharedInstance(TALabel.DEFAULT).init(taAppId, taServerURl);
            Info.setBundleId(Util.getMetaData(THINKING_BUNDLE_ID));
            Info.setCountryCode(UnitySta.getCountryCode());
            Info.setAppOpenTime(UnitySta.getAppOpenTimesDaily());
            // Reuses a device id that Info already holds as the UUID; otherwise a fresh random
            // UUID is generated on this run.
            if (!TextUtils.isEmpty(Info.getDeviceId())) {
                Info.setUUId(Info.getDeviceId());
            } else {
                Info.setUUId(UUID.randomUUID().toString());
            }

            // The ad id arrives asynchronously, so the device id may be set after this method
            // returns. An empty ad id falls back to ThinkingData's own device id.
            FGHelper.getGoogleAdId(AppContext.getContext(), googleAdId -> {
                if (!TextUtils.isEmpty(googleAdId)) {
                    Info.setDeviceId(googleAdId);
                } else {
                    Info.setDeviceId(ThinkingData.sharedInstance(TALabel.DEFAULT).getDeviceId());
                }
            });

            if (enableBannerRevenue) {
                BannerAdConfig bannerAdConfig = new BannerAdConfig();
                // Both settings come from game function settings; when a setting is absent, the
                // defaults true and "1:1,7:2" are used.
                bannerAdConfig.setNeedTrackWithBack(AppConfig.getGameFunctionSetting(AppContext.getContext(), "sta_ta_banner_back_track", true));
                bannerAdConfig.setTimeWindows(AppConfig.getGameFunctionSetting(AppContext.getContext(), "sta_ta_banner_time_windows", "1:1,7:2"));
                Info.setBannerAdConfig(bannerAdConfig);
            }
        }

        // Shared by both start paths. onWillTrackEvent swaps null properties for an empty
        // JSONObject and passes any other object through unchanged.
        ThinkingDataListener thinkingDataListener = new ThinkingDataListener() {

            @Override
            public int getUserInstallDay() {
                return UnitySta.getAppOpenDays();
            }

            @Override
            public JSONObject onWillTrackEvent(String eventName, JSONObject properties) {
                if (properties == null) {
                    return new JSONObject();
                }
                return properties;

            }
        };
        // Mirrors the logged-in account id into a UnityAdjust session callback parameter named
        // "ta_account_id" and removes that parameter on logout.
        ThinkingData.sharedInstance(TALabel.DEFAULT).addLoginEvent(new ThinkingDataLoginHandler() {
            @Override
            public void onLoggedIn(String accountId) {
                UnityAdjust.addSessionCallbackParameter("ta_account_id", accountId);
            }

            @Override
            public void onLoggedOut() {
                UnityAdjust.removeSessionCallbackParameter("ta_account_id");
            }
        });
        // Legacy users keep the local rate control; the others wait for the server configuration.
        if (DefaultControl.isLegacyUser(TALabel.DEFAULT)) {
            // Legacy path: rate control uses the local rate from AppConfig.getTARate, and
            // initCompleted follows synchronously in the same call.
            ThinkingData.sharedInstance(TALabel.DEFAULT).start(
                    new DefaultControl(TALabel.DEFAULT,
                            new DefaultConfiguration(AppConfig.getTARate(AppContext.getContext())),
                            new RateControlListener() {
                                @Override
                                public boolean isOn() {
                                    // Once MeltenoGameShow is initialized, its decision wins. Before
                                    // that the local per-country setting is used, and with no
                                    // country code yet tracking stays on.
                                    if (MeltenoGameShow.isInited()) {
                                        return MeltenoSta.isTAOn();
                                    }
                                    String countryCode = UnitySta.getCountryCode();
                                    if (!TextUtils.isEmpty(countryCode)) {
                                        return AppConfig.isTAOn(AppContext.getContext(), countryCode);
                                    }
                                    return true;
                                }

                                @Override
                                public void onMatchingSuccess() {
                                }
                            }),
                    thinkingDataListener
            );
            initCompleted();
        } else {
            // Non-legacy path: nothing starts until the server answers. A null configuration
            // returns early, leaving the instance unstarted and listeners unnotified.
            ConfigHelper.requestServerConfig(new ConfigHelper.Listener() {
                @Override
                public void onResult(ServerConfiguration configuration) {
                    if (configuration == null) {
                        return;
                    }
                    // Event-type tracking is switched on only on the server-configured path.
                    ThinkingData.sharedInstance(TALabel.DEFAULT).setEnableTrackEventType(true);
                    ThinkingData.sharedInstance(TALabel.DEFAULT).start(
                            new ServerControl(
                                    TALabel.DEFAULT,
                                    configuration,
                                    new RateControlListener() {
                                        // Unlike the legacy listener, this one never reports
                                        // tracking as off, whatever the country or MeltenoGameShow
                                        // state.
                                        @Override
                                        public boolean isOn() {
                                            return true;
                                        }

                                        @Override
                                        public void onMatchingSuccess() {
                                        }
                                    }),
                            thinkingDataListener
                    );
                    TAHelper.initCompleted();
                }

                // Refresh results are ignored here; only the first onResult starts the instance.
                @Override
                public void onRefreshFailure(String error) {
                }

                @Override
                public void onRefreshSuccess() {
                }
            }, TALabel.DEFAULT, AppContext.getInstance().isDebug());
        }
    }

    /**
     * Of the mediation callbacks, only reward, display, hide, click and revenue-paid lead to
     * tracking; the rest are deliberately empty. Every tracking call sends the same ad fields read
     * from DGAdInfo.
     */
    private static void addAdListener() {
        DGAdMediationManager.INSTANCE.addAdManagerListener(new DGAdManagerListener() {

            @Override
            public void onSdkInitStart(String sdkName) {

            }

            @Override
            public void onSdkInitComplete(String sdkName) {

            }

            @Override
            public void onAdStartLoad(DGAdType adType, String platform) {
            }

            @Override
            public void onAdLoaded(DGAdInfo adInfo) {
            }

            @Override
            public void onUserRewarded(DGAdInfo adInfo, DGAdReward adReward) {
                // Sent for any ad type that reports a reward, with no full-screen check.
                TA.trackAdDidReward(TALabel.DEFAULT.toString(),
                        adInfo.getTransactionId(),
                        adInfo.getUnitId(),
                        adInfo.getAdType().name(),
                        adInfo.getPlatform().getName(),
                        adInfo.getNetworkUnitId(),
                        adInfo.getAdMedian().name(),
                        adInfo.getToken(),
                        adInfo.getCreativeId(),
                        adInfo.getAdReviewCreativeId(),
                        adInfo.getAdDspId(),
                        adInfo.getAdDspName(),
                        adInfo.getAdWaterfallTestName());
            }

            @Override
            public void onAdLoadFailed(String unitId, String errorMessage) {
            }

            @Override
            public void onAdDisplayFailed(DGAdInfo adInfo) {
            }

            @Override
            public void onAdDisplayed(DGAdInfo adInfo) {
                // Only full-screen ad types record impressions, so banners never reach
                // trackAdImpression.
                if (adInfo.getAdType().isFullScreenAd()) {
                    TA.trackAdImpression(TALabel.DEFAULT.toString(),
                            adInfo.getTransactionId(),
                            adInfo.getUnitId(),
                            adInfo.getAdType().name(),
                            adInfo.getPlatform().getName(),
                            adInfo.getNetworkUnitId(),
                            adInfo.getAdMedian().name(),
                            adInfo.getToken(),
                            adInfo.getCreativeId(),
                            adInfo.getAdReviewCreativeId(),
                            adInfo.getAdDspId(),
                            adInfo.getAdDspName(),
                            adInfo.getAdWaterfallTestName());
                }
            }

            @Override
            public void onAdHidden(DGAdInfo adInfo) {
                DGAdType adType = adInfo.getAdType();
                // A null ad type skips both steps. For full-screen ads the "playing_ad_id" super
                // property is unset before the close event is sent.
                if (adType != null && adType.isFullScreenAd()) {
                    TA.unsetSuperProperty("playing_ad_id");
                    TA.trackAdDidClose(TALabel.DEFAULT.toString(),
                            adInfo.getTransactionId(),
                            adInfo.getUnitId(),
                            adInfo.getAdType().name(),
                            adInfo.getPlatform().getName(),
                            adInfo.getNetworkUnitId(),
                            adInfo.getAdMedian().name(),
                            adInfo.getToken(),
                            adInfo.getCreativeId(),
                            adInfo.getAdReviewCreativeId(),
                            adInfo.getAdDspId(),
                            adInfo.getAdDspName(),
                            adInfo.getAdWaterfallTestName());
                }
            }

            @Override
            public void onAdClicked(DGAdInfo adInfo) {
                // Clicks are tracked for every ad type, including banners.
                TA.trackAdDidClick(TALabel.DEFAULT.toString(),
                        adInfo.getTransactionId(),
                        adInfo.getUnitId(),
                        adInfo.getAdType().name(),
                        adInfo.getPlatform().getName(),
                        adInfo.getNetworkUnitId(),
                        adInfo.getAdMedian().name(),
                        adInfo.getToken(),
                        adInfo.getCreativeId(),
                        adInfo.getAdReviewCreativeId(),
                        adInfo.getAdDspId(),
                        adInfo.getAdDspName(),
                        adInfo.getAdWaterfallTestName());
            }

            @Override
            public void onRewardedVideoStarted(DGAdInfo dgAdInfo) {
            }

            @Override
            public void onRewardedVideoCompleted(DGAdInfo dgAdInfo) {
            }

            @Override
            public void onBidResponse(DGAdInfo dgAdInfo) {
            }

            @Override
            public void onBidResponseFailure(DGAdInfo adInfo) {
            }
        });

        // Full-screen ads go to trackAdRevenue with their eCPM. Banners go to recordBannerRevenue
        // with their revenue, but only when enableBannerRevenue is true. Any other type, or a
        // banner while the flag is off, is dropped.
        DGAdMediationManager.INSTANCE.addAdRevenueListener(new DGAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(DGAdInfo adInfo) {
                if (adInfo.getAdType().isFullScreenAd()) {
                    TA.trackAdRevenue(TALabel.DEFAULT.toString(),
                            adInfo.getTransactionId(),
                            adInfo.getUnitId(),
                            adInfo.getAdType().name(),
                            adInfo.getPlatform().getName(),
                            adInfo.getNetworkUnitId(),
                            adInfo.getEcpm(),
                            adInfo.getAdMedian().name(),
                            adInfo.getToken(),
                            adInfo.getCreativeId(),
                            adInfo.getAdReviewCreativeId(),
                            adInfo.getAdDspId(),
                            adInfo.getAdDspName(),
                            adInfo.getAdWaterfallTestName());
                } else if (enableBannerRevenue && adInfo.getAdType() == DGAdType.Banner) {
                    TA.recordBannerRevenue(
                            adInfo.getRevenue(),
                            adInfo.getAdMedian().name(),
                            adInfo.getPlatform().getName(),
                            adInfo.getUnitId(),
                            adInfo.getNetworkUnitId()
                    );
                }
            }
        });
    }

    /**
     * Holds the sku of the purchase in progress. Only one purchase is tracked at a time, and a new
     * start overwrites an unfinished one. A matching finish or failure clears it.
     */
    private static String sPurchasingSku = null;
    /**
     * Created at purchase start and never cleared, so a finish or failure for a later sku that did
     * not go through onIapPurchaseDidStart could still carry the previous id.
     */
    private static String sPurchasingTransactionId = null;

    /**
     * Turns purchase start, finish and failure callbacks into "recharge", "recharge_success" and
     * "recharge_fail" events; the other billing callbacks are empty.
     */
    private static void addBillingListener() {

        UnityIap.getInstance().addCallback(new UnityIapCallback() {

            @Override
            public void onIapSetupDidFinish(boolean success) {
            }

            @Override
            public void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] unitySkuDetailsArray) {
            }

            @Override
            public void onIapQuerySkuDetailDidFail(String errorMessage) {

            }

            @Override
            public void onIapSubscriptionDidUpdate(IUnityPurchase[] unityPurchaseArray) {
            }

            @Override
            public void onIapPurchaseDidStart(String sku, IUnitySkuDetails unitySkuDetails) {
                AppContext.crashlyticsLog("onIapPurchaseDidStart sku=%s ...", sku);

                sPurchasingSku = sku;
                // The id is a random UUID followed by a dash and the sku, giving for example
                // "<uuid>-coins_100" for sku coins_100.
                sPurchasingTransactionId = UUID.randomUUID().toString() + "-" + sku;

                JSONObject data = new JSONObject();
                // Defaults to true until a finished purchase with sku details stores false.
                boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay", true);
                try {
                    data.put("pay_reason", sku);
                    data.put("is_first_pay", isFirstPay);
                    // Always true here, since the id was assigned just above; the check matches
                    // the finish and fail handlers.
                    if (sPurchasingTransactionId != null) {
                        data.put("transaction_id", sPurchasingTransactionId);
                    }
                    if (unitySkuDetails != null) {
                        // Converts micros to currency units with an exact decimal division, e.g.
                        // 4_990_000 / 1_000_000 = 4.99. Dividing by a power of ten always
                        // terminates, so BigDecimal.divide cannot throw.
                        double revenue = new BigDecimal(unitySkuDetails.getPriceAmountMicros()).divide(new BigDecimal(1_000_000)).doubleValue();
                        data.put("pay_type", unitySkuDetails.getPriceCurrencyCode());
                        data.put("pay_amount", revenue);
                    }
                } catch (JSONException ignored) {
                }
                TA.track(TALabel.DEFAULT.toString(), "recharge", data);
            }

            @Override
            public void onIapPurchaseDidFinish(IUnityPurchase unityPurchase, IUnitySkuDetails unitySkuDetails) {

                // Without sku details nothing happens, not even the first-pay flag update.
                if (unitySkuDetails == null) {
                    return;
                }
                int quantity = unityPurchase.getQuantity();
                // Unit price times quantity, e.g. 4.99 × 3 = 14.97 (as a double, so approximate).
                double revenue =
                        new BigDecimal(unitySkuDetails.getPriceAmountMicros()).divide(new BigDecimal(1_000_000)).doubleValue() * quantity;
                AppContext.crashlyticsLog("onIapPurchaseDidFinish sku=%s revenue=%f currency=%s orderId=%s isTestOrder=%s", unityPurchase.getSku(), revenue, unitySkuDetails.getPriceCurrencyCode(), unityPurchase.getOrderId(), unityPurchase.isTestOrder());
                // isFirstPay keeps the value from before the flag is cleared, so the first success
                // event reports true. The flag is cleared even when the sku check below fails.
                boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay", true);
                if (isFirstPay) {
                    UserPrefs.setBoolForKey("is_first_pay", false);
                }
                // Returns when no purchase is in progress (sPurchasingSku null) or the sku
                // differs, so no success event or total_revenue update is sent for it.
                if (!unityPurchase.getSku().equals(sPurchasingSku)) {
                    return;
                }
                // Cleared before tracking, so a repeated finish callback for the same sku fails
                // the check above and is not counted twice.
                sPurchasingSku = null;

                JSONObject data = new JSONObject();
                try {
                    data.put("pay_reason", unityPurchase.getSku());
                    data.put("is_first_pay", isFirstPay);
                    data.put("pay_type", unitySkuDetails.getPriceCurrencyCode());
                    data.put("pay_amount", revenue);
                    data.put("is_test_order", unityPurchase.isTestOrder());
                    if (unityPurchase.getOrderId() != null) {
                        data.put("order_id", unityPurchase.getOrderId());
                    }
                    if (sPurchasingTransactionId != null) {
                        data.put("transaction_id", sPurchasingTransactionId);
                    }
                } catch (JSONException ignored) {
                }
                TA.track(TALabel.DEFAULT.toString(), "recharge_success", data);

                // Sends this purchase's revenue, already multiplied by quantity, as
                // "total_revenue" through TA.userAdd.
                JSONObject dataUser = new JSONObject();
                try {
                    dataUser.put("total_revenue", revenue);
                } catch (JSONException ignored) {
                }
                TA.userAdd(TALabel.DEFAULT.toString(), dataUser);
            }

            @Override
            public void onIapPurchaseDidFail(String sku, IUnitySkuDetails unitySkuDetails, String errorMessage, UnityBillingError unityBillingError) {
                // Logged before the sku check, so every failure is recorded there, but only a
                // failure of the in-progress sku emits "recharge_fail".
                AppContext.crashlyticsLog("onIapPurchaseDidFail sku=%s error=%s errorCode=%s", sku, errorMessage, unityBillingError);
                if (!sku.equals(sPurchasingSku)) {
                    return;
                }
                // Cleared so that a later finish for the same sku no longer matches and sends no
                // success event.
                sPurchasingSku = null;

                JSONObject data = new JSONObject();
                boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay", true);
                try {
                    data.put("pay_reason", sku);
                    data.put("is_first_pay", isFirstPay);
                    // Combines the error's string form and the message with an underscore, e.g.
                    // error E with message "m" gives "E_m"; the numeric code goes separately in
                    // pay_error_code.
                    data.put("pay_error", StringUtil.format("%s_%s", unityBillingError, errorMessage));
                    data.put("pay_error_code", unityBillingError.getCode());
                    if (sPurchasingTransactionId != null) {
                        data.put("transaction_id", sPurchasingTransactionId);
                    }
                    // Without sku details the failure event carries no currency or amount.
                    if (unitySkuDetails != null) {
                        double revenue = new BigDecimal(unitySkuDetails.getPriceAmountMicros()).divide(new BigDecimal(1_000_000)).doubleValue();
                        data.put("pay_type", unitySkuDetails.getPriceCurrencyCode());
                        data.put("pay_amount", revenue);
                    }
                } catch (JSONException ignored) {
                }
                TA.track(TALabel.DEFAULT.toString(), "recharge_fail", data);
            }

            @Override
            public void onIapPurchaseDidRevoke(IUnityPurchase unityPurchase) {
            }
        });
    }
}
