/*
 * Maps AppLovin MAX ad data to this SDK's ad type, platform and grade for DGAdInfoBuilder, and
 * reads the advertising id stored in the DGAdUtils preferences. It also starts Google Mobile Ads
 * after writing a privacy string chosen by GDPR consent, and can register this device as a test
 * device. It checks Google Play services and shows an update dialog when an update is required.
 */
package com.melteno.strategy.inhouse.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.melteno.common.AppContext;
import com.melteno.googlead.common.fundation.json.Callback0;
import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DGPrivacySettings;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.googlead.common.utils.DGAdUtil;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.util.Arrays;
import java.util.List;

public class Supports {

      /**
       * Preference key under which the advertising id is read.
       */
      private static final String kPlayAdId = "gps_adid";

      public interface Listener {
            void onMaxInitialized(String ret);
      }
      static private Listener listener = null;
      static public void setListener(Listener listener) {
            Supports.listener = listener;
      }

      static public DGAdType getAdType(MaxAd maxAd) {
            DGAdType adType = DGAdType.Unknown;
            // BANNER and LEADER both count as Banner. Any format not listed here stays Unknown.
            if (maxAd.getFormat() == MaxAdFormat.BANNER || maxAd.getFormat() == MaxAdFormat.LEADER)
                  adType = DGAdType.Banner;
            else if (maxAd.getFormat() == MaxAdFormat.INTERSTITIAL)
                  adType = DGAdType.Interstitial;
            else if (maxAd.getFormat() == MaxAdFormat.REWARDED)
                  adType = DGAdType.RewardedVideo;
            else if (maxAd.getFormat() == MaxAdFormat.NATIVE)
                  adType = DGAdType.Native;
            return adType;
      }

      static public DGAdPlatform getAdPlatform(MaxAd maxAd) {
            DGAdPlatform adPlatform = DGAdUtil.stringToPlatform(maxAd.getNetworkName());
            // An unrecognized network name is reported through DGAdHandler and then treated as
            // AppLovin.
            if (DGAdPlatform.Unknown != adPlatform) return adPlatform;
            DGAdHandler.INSTANCE.onException(String.format("unknown network:%s", maxAd.getNetworkName()));
            return DGAdPlatform.AppLovin;
      }

      static public DGAdGrade getGrade(MaxAd maxAd) {
            if (maxAd != null) {
                  DGAdType adType = getAdType(maxAd);
                  // MaxAd revenue is per impression, so multiplying by 1000 gives eCPM for
                  // comparison with the configured floors. For example, revenue 0.003 gives 3.0:
                  // with floors of 5 for High and 2 for Middle, the grade is Middle.
                  double price = maxAd.getRevenue() * 1e3;
                  if (price >= DGAdConfig.getInstance().getFloorPrice(adType, DGAdGrade.High)) {
                        return DGAdGrade.High;
                  } else if (price >= DGAdConfig.getInstance().getFloorPrice(adType, DGAdGrade.Middle)) {
                        return DGAdGrade.Middle;
                  }
            } else {
                  // A null ad fails the state check, and if execution continues, the grade is Low.
                  DGAdAssert.checkState(false);
            }
            return DGAdGrade.Low;
      }

      /**
       * Returns null when no id has been stored. The preferences come from the context given to
       * DGAdUtils.setContext.
       */
      public static String getAdvertisingId() {
            SharedPreferences adPreference = DGAdUtils.getSharedPreferences();
            return adPreference.getString(kPlayAdId, null);
      }

      public static void initAdmob(Context context, Callback0 callback) {
            // The value goes into the app's default shared preferences. commit writes it
            // synchronously, before initialization is started.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The GDPR consent flag selects which of the two privacy string values is stored.
            if (DGPrivacySettings.INSTANCE.isAgreeGDPR()) {
                  editor.putString("IABUSPrivacy_String", "1YNN");
            } else {
                  editor.putString("IABUSPrivacy_String", "1YYN");
            }
            editor.commit();

            try {
                  // The caller's callback is posted to the main thread through DGAdHandler once
                  // Mobile Ads reports that initialization is complete. The catch covers
                  // exceptions thrown while the work is handed to AppContext.async.
                  AppContext.async(() -> {
                        MobileAds.initialize(context, initializationStatus -> {
                              DGAdLog.INSTANCE.d("Support", "MobileAds onInitializationComplete");
                              DGAdHandler.INSTANCE.postInMain(callback::onCallback);
                        });
                  });
            } catch (Exception e) {
                  DGAdLog.INSTANCE.d("Support", "MobileAds initialize fail");
            }

            // Only with test ads enabled, the MD5 of the Android ID, in upper case, is registered
            // as a Mobile Ads test device id. An empty hash is skipped.
            if (DataTransferStation.INSTANCE.isTestAdEnabled()) {
                  String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                  device = DGAdUtil.md5(device);
                  if (!TextUtils.isEmpty(device)) {
                        final List<String> testDeviceIds = Arrays.asList(device.toUpperCase());
                        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                        MobileAds.setRequestConfiguration(configuration);
                  }
            }
      }

      /**
       * Returns true only when Play services reports SUCCESS. Any other status, and an
       * IllegalStateException from the check, give false. When an update is required, a
       * non-cancelable dialog is also shown before false is returned.
       */
      public static boolean checkGooglePlayServices(final Activity activity) {
            GoogleApiAvailabilityLight googleApi = GoogleApiAvailabilityLight.getInstance();
            if (googleApi != null) {
                  int status;
                  try {
                        status = googleApi.isGooglePlayServicesAvailable(activity);
                        if (status == ConnectionResult.SUCCESS) {
                              return true;
                        }
                        if (ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED != status) {
                              return false;
                        }
                  } catch (IllegalStateException e) {
                        return false;
                  }

                  // The resolution intent can be null, and then the OK button only closes the
                  // dialog.
                  final Intent intent = googleApi.getErrorResolutionIntent(activity, status, "");
                  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                  builder.setMessage(googleApi.getErrorString(status));
                  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                              if (intent == null) {
                                    return;
                              }
                              // The intent is started for result with request code 1000.
                              activity.startActivityForResult(intent, 1000);
                        }
                  });
                  builder.setCancelable(false);
                  // The dialog is not shown for an Activity that is already finishing.
                  if (!activity.isFinishing()) {
                        builder.show();
                  }
            }
            return false;
      }

}
