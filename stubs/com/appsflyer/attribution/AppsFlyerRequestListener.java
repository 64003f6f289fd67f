// Stand-in for the AppsFlyer Android SDK's AppsFlyerRequestListener (only the members this project calls).
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int errorCode, String errorDesc);
}
