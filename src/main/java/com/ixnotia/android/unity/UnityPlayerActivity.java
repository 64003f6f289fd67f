/*
 * Hosts the Unity player as the content view of a GameActivity and wires the game's SDKs around
 * it. onCreate builds the player, sets up BaseLink, requests remote config, registers a config
 * listener that sets up consent (CMP) tracking, and starts IAP and the notification channel. Ad
 * initialisation waits on a two-step countdown that onComplete and onIP each advance, so ads start
 * only after both callbacks have fired. Lifecycle overrides forward to mUnityPlayer and log a TA
 * event, catching tracking errors. Key, touch and motion events are passed to the player.
 */
package com.ixnotia.android.unity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cocos2d.melteno.template.SHNotification;
import com.lanvavo.diguogameshow.AppConfig;
import com.lanvavo.diguogameshow.FGHelper;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.appsflyerhelper.DGAppsFlyerHelper;
import com.melteno.baselink.BaseLinkHelper;
import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.util.DGCountDownTask;
import com.melteno.common.util.PrivacyUtil;
import com.melteno.common.util.Util;
import com.melteno.engage.te.domain.ABTestHelper;
import com.melteno.googlead.common.model.DGAdSettings;
import com.melteno.googlead.common.model.DGAdSettingsBuilder;
import com.melteno.griffin.GriffinTactic;
import com.melteno.helper.TaichiHelper;
import com.melteno.helper.ToolKitHelper;
import com.melteno.iap.googleplay.UnityIapImpl;
import com.melteno.privacy.DgCMP;
import com.melteno.privacy.PrivacyManager;
import com.melteno.sdk.TA;
import com.melteno.sdk.TAForwardingListener;
import com.melteno.unityeventtracking.DGEventTracking;
import com.engin.GameActivity;
import com.zenbevio.melteno.ABTest;
import com.zenbevio.melteno.UnitySta;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import solitaire.spider.card.free.mania.R;

/**
 * Enable access to the unity environment from the Activity.
 */
public class UnityPlayerActivity extends GameActivity implements IUnityPlayerLifecycleEvents {
    /**
     * Created in onCreate with a count of two; onComplete and onIP each call countDown, and the
     * null checks there skip the call if it has not been created yet.
     */
    private DGCountDownTask countDownTask;
    private final String TAG = UnityPlayerActivity.class.getSimpleName();
    /**
     * Assigned in onCreate; every lifecycle and input override dereferences it, so they rely on
     * onCreate having run first.
     */
    protected UnityPlayer mUnityPlayer;
    @Override
    protected ViewGroup getContentView() {
        // Returns null until onCreate has built the player.
        return mUnityPlayer;
    }
    /**
     * Hook for subclasses to rewrite the "unity" intent extra before the player is built; the
     * default passes it through unchanged, including null.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
    @Override
    protected void runOnRenderThread(Runnable runnable){
        // Work requested for the render thread is posted to the UI thread through FGHelper.
        FGHelper.runOnUIThread(runnable);
    }
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cutout modes exist from API 28; short-edges mode lets the game draw into the notch area.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            //0 is for LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            //1 is for LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            //2 is for LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        // Written back so later reads of the extra see the rewritten arguments.
        getIntent().putExtra("unity", cmdLine);

        // The activity is both the context and the lifecycle listener that receives
        // onUnityPlayerUnloaded and onUnityPlayerQuitted.
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // Runs after mUnityPlayer is assigned and set as content, so getContentView returns the
        // player from here on.
        super.onCreate(savedInstanceState);
        initBaseLink();
        // Ads are initialised once both onComplete and onIP have counted down
        countDownTask = new DGCountDownTask(2, o -> {
            // Reads the AB-test group and instance id, tags TA super properties with the group,
            // then builds ad settings from them.
            String group = ABTest.getString("group");
            String instanceId = ABTest.getString("instanceId");
            if (AppContext.getInstance().isDebug()) {
                Toast.makeText(this, "广告AB: " + group, Toast.LENGTH_SHORT).show();
            }
            DGLog.d("firebase", "group: " + group);
            DGLog.d("firebase", "instanceId: " + instanceId);
            // A JSON error only skips the super property; ad initialisation below still runs.
            try {
                JSONObject superProperties = new JSONObject();
                superProperties.put("ad_group_tag", group);
                TA.updateProperties(TALabel.DEFAULT.toString(),superProperties);
            } catch (JSONException ignored) {
            }
            // Install hours come from getAppOpenHours; the AppLovin key is read from string
            // resources.
            DGAdSettings settings = new DGAdSettingsBuilder()
                    .setCountryCode(getCountryCode())
                    .isDebuggerEnabled(AppContext.getInstance().getAppConfig().isDebug())
                    .setApplovinAppKey(getString(R.string.AppLovin_SDK_KEY))
                    .setInstallHours(getAppOpenHours())
                    .setInstanceId(instanceId).build();
            initAd(new GriffinTactic(), settings);
            ABTestHelper.TEAddAdListener();
        });
        requestRemoteConfig();
        AppConfig.addListener(aBoolean -> {
            // Absent settings default to CMP off and zero; the float setting is truncated to int,
            // so 2.7 becomes 2.
            boolean cmpEnable = AppConfig.getGameFunctionSetting(this, "ad_cmp_on", false);
            int continuesTimes = (int) AppConfig.getGameFunctionSetting(this, "ad_cmp_continues_times", 0.0F);
            // CMP initialisation is posted to the UI thread and wrapped in trackSdk under the
            // "privacy" label.
            runOnUiThread(() -> {
                DGEventTracking.shared().trackSdk("privacy", () -> {
                    PrivacyManager.getInstance().initCMP(this, cmpEnable, continuesTimes);
                    PrivacyManager.getInstance().setCMPListener(new DgCMP.CMPListener() {
                        @Override
                        public void onCMPShow(boolean canClose) {
                            // canClose true is tracked as show_order "first", false as "later".
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("show_order", canClose ? "first" : "later");
                                TA.track(TALabel.DEFAULT.toString(), "android_cmp_show", jsonObject);
                            } catch (Exception ignore) {
                            }
                        }

                        @Override
                        public void onCMPDismiss(boolean byTrack) {
                            // byTrack true is tracked as "consent", false as "notConsent"; errors
                            // are ignored so the listener never throws.
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("android_cmp_choice", byTrack ? "consent" : "notConsent");
                                TA.track(TALabel.DEFAULT.toString(), "android_cmp_choice", jsonObject);
                            } catch (Exception ignore) {
                            }
                        }
                    });
                });
            });
        });

        initIap(new UnityIapImpl());

        // Ensures the default notification channel exists each time the activity is created.
        SHNotification.createNotificationDefaultChannel(this);
        // Tracking failures are logged, not rethrown, so they cannot abort creation.
        try {
            TA.track("game_activity_create", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_create error ", e);
        }

    }

    /**
     * Links BaseLink and TA in both directions: BaseLink events and super properties go to TA, and
     * when enabled, TA events are forwarded to BaseLink. If either manifest meta-data value is
     * empty or missing, neither direction is set up.
     */
    private void initBaseLink(){
        String baseLinkSta = Util.getMetaData("MeltenoTrack_App_ID");
        String signKey = Util.getMetaData("BaseLink_Sign_key");
        if(TextUtils.isEmpty(baseLinkSta) || TextUtils.isEmpty(signKey)){
            Log.e("BaseLink","initBaseLink error: staId or signKey is null");
            return;
        }
        BaseLinkHelper.initBaseLink(baseLinkSta,signKey, new BaseLinkHelper.AnalyticsEventListener() {
            @Override
            public void onTrack(String event, JSONObject properties) {
                TA.track(event, properties.toString());
            }

            @Override
            public void onSetSuperProperties(JSONObject superProperties) {
                TA.setSuperProperties(superProperties.toString());
            }
        });
        // Forwarding is on unless the config setting turns it off.
        boolean isForwardToTA = AppConfig.getGameFunctionSetting(AppContext.getContext(),"baselink_taforward_enable", true);
        if(isForwardToTA){
            // Only onTrack forwards anything; every user and super-property callback below does
            // nothing.
            TA.addForwardingListener(new TAForwardingListener() {
                @Override
                public void onTrack(String eventName, JSONObject jsonObject) {
                    // Each forwarded event is logged only when app logging is enabled.
                    if(AppContext.getInstance().isEnableLog()){
                        Log.d("BaseLinkAnalytics TAForwarding"," eventName = " + eventName + " jsonObject = " + jsonObject);
                    }
                    BaseLinkHelper.controlTrack(eventName, jsonObject);
                }

                @Override
                public void onUserSet(JSONObject jsonObject) {

                }

                @Override
                public void onUserSetOnce(JSONObject jsonObject) {

                }

                @Override
                public void onUserAdd(JSONObject jsonObject) {

                }

                @Override
                public void onUserAppend(JSONObject jsonObject) {

                }

                @Override
                public void onUserUnset(String[] strings) {

                }

                @Override
                public void onUserDelete() {

                }

                @Override
                public void onSetSuperProperties(JSONObject jsonObject) {

                }

                @Override
                public void onUnsetSuperProperties(String[] strings) {

                }

                @Override
                public void onClearSuperProperties() {

                }

                @Override
                public void onLogin(String account){

                }

                @Override
                public void onLogout(){

                }

            });
        }
    }
    @Override protected void onStart()
    {
        // super runs before the player is started, matching the other start-side callbacks.
        super.onStart();
        mUnityPlayer.onStart();
        try {
            TA.track("game_activity_start", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_start error ", e);
        }
    }
    @Override
    public void onUnityPlayerUnloaded() {
        // On unload the task goes to the background rather than finishing, keeping the process
        // alive.
        moveTaskToBack(true);
    }
    @Override
    public void onUnityPlayerQuitted() {
        // When the player quits, the whole process is killed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    @Override protected void onNewIntent(Intent intent)
    {
        // To support deep linking, we need to make sure that the client can get access to
        // the last sent intent. The clients access this through a JNI api that allows them
        // to get the intent set on launch. To update that after launch we have to manually
        // replace the intent with the one caught here.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }
    @Override protected void onDestroy ()
    {
        // The destroy event is tracked while the player still exists; the player is destroyed
        // before super.onDestroy.
        try {
            TA.track("game_activity_destroy", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_destroy error ", e);
        }
        mUnityPlayer.destroy();
        super.onDestroy();
    }
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.onPause();
        try {
            TA.track("game_activity_pause", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_pause error ", e);
        }
    }
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.onResume();
        try {
            TA.track("game_activity_resume", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_resume error ", e);
        }
    }
    @Override protected void onStop()
    {
        super.onStop();
        mUnityPlayer.onStop();
        try {
            TA.track("game_activity_stop", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_stop error ", e);
        }
    }
    @Override protected void onRestart()
    {
        // Has no player call; only the tracking event is recorded.
        super.onRestart();
        try {
            TA.track("game_activity_restart", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_restart error ", e);
        }
    }

    @Override
    public void onComplete(boolean result, boolean throughBank) {
        // One of the two countdowns that gate ad initialisation.
        super.onComplete(result,throughBank);
        if(countDownTask != null){
            countDownTask.countDown();
        }
    }
    /**
     * Whole hours since activation, truncated: an activation 5,400,000 ms ago gives 5,400,000 /
     * 3,600,000 = 1. A device clock earlier than the activation time gives 0 instead of a negative
     * value.
     */
    private int getAppOpenHours(){

        long now = System.currentTimeMillis();
        long install = UnitySta.getAppActivateTime();
        if(now < install){
            return 0;
        }
        return (int) ((now - install)/(1000*60*60));
    }
    @Override
    public void onIP(String ipAddress,String countryCode,boolean isTestAccount){
        // Sets the AppsFlyer DMA status from whether the reported country is an EEA country, then
        // advances the ad countdown and starts the toolkit and taichi SDKs, each wrapped in
        // trackSdk.
        super.onIP(ipAddress,countryCode,isTestAccount);
        DGAppsFlyerHelper.INSTANCE.setDMAStatus(this, PrivacyUtil.isEEAUser(countryCode));
        if(countDownTask != null){
            countDownTask.countDown();
        }
        DGEventTracking.shared().trackSdk("toolkit", () -> {
            ToolKitHelper.init(getApplication(),getCountryCode(),UnitySta.getAppActivateTime());
        });
        DGEventTracking.shared().trackSdk("taichi", () -> {
            TaichiHelper.init(getApplication(),getCountryCode(),UnitySta.getAppActivateTime());
        });
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical level makes the player free memory.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }

        // Five levels are sent to the "UnityMessenger" object as the decimal level string; others,
        // such as TRIM_MEMORY_BACKGROUND, are not forwarded.
        if(TRIM_MEMORY_RUNNING_CRITICAL == level ||
        TRIM_MEMORY_RUNNING_LOW == level ||
        TRIM_MEMORY_UI_HIDDEN == level ||
        TRIM_MEMORY_MODERATE == level ||
        TRIM_MEMORY_COMPLETE == level){
            UnityPlayer.UnitySendMessage("UnityMessenger", "onTrimMemory", Integer.toString(level));
        }
    }
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
        // System UI is hidden again each time the window regains focus.
        if(hasFocus){
            hideSystemUI();
        }
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to the player; all other key events take the normal
        // path and reach onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    /**
     * Key handling is fully delegated: super is never called, and the player's return value
     * decides whether the event was consumed.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.onKeyUp(keyCode, event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.onKeyDown(keyCode, event);
    }
    /**
     * Touch and generic motion events likewise go only to the player, whose result is returned.
     */
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.onTouchEvent(event);
    }
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.onGenericMotionEvent(event);
    }
}
