/*
 * Gives BaseApplication the Unity activity's class name, a debug flag and a version before calling
 * its onCreate. In the initAttributionSdk override it sets up the TAHelper, AppsFlyer and Growth
 * SDKs in turn.
 */
package solitaire.spider.card.free.mania;

import android.content.pm.ApplicationInfo;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.appsflyerhelper.DGAppsFlyerHelper;
import com.melteno.appsflyer.UnityAppsFlyerImpl;
import com.melteno.engage.growth.domain.Growth;
import com.melteno.helper.ta.TAHelper;
import com.melteno.unityappsflyer.UnityAppsFlyer;
import com.raldefen.android.common.app.BaseApplication;
import com.zenbevio.melteno.UnitySta;

/**
 * The game's Application: sets the SDKs up for the Unity player activity.
 */
public class App extends BaseApplication {

    @Override
    public void onCreate() {
        // The debug flag is true only when the app's manifest marks it debuggable.
        setData(UnityPlayerActivity.class.getName(),
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0, "1.0", 1);
        super.onCreate();
    }

    @Override
    protected void initAttributionSdk() {
        TAHelper.init();
        // Sets the Unity AppsFlyer implementation before DGAppsFlyerHelper is initialized on the
        // next line.
        UnityAppsFlyer.setImpl(new UnityAppsFlyerImpl());
        // If onAppOpen has not run yet, isFirstOpen answers from whether an activation time is
        // already stored.
        DGAppsFlyerHelper.INSTANCE.init(true, UnitySta.isFirstOpen(), null);
        Growth.INSTANCE.init(versionName, versionCode);
    }
}
