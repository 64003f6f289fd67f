/*
 * Internal key names: package-qualified keys for the dev key and the server secret pair, and plain
 * keys for the ad network unit id, the mediation name and the ad revenue event.
 */
package com.melteno.appsflyer

object DGAFConstant {

    internal const val DEV_KEY = "com.melteno.appsflyer.dev_key"

    internal const val SECRET_NUMBER = "com.melteno.appsflyer.secret_number"
    internal const val SECRET_KEY = "com.melteno.appsflyer.secret_key"

    internal const val AD_NETWORK_UNIT_ID = "ad_network_unit_id"

    internal const val MEDIAN_NAME_KEY = "median_name"

    //自定义广告收益事件名
    internal const val CUSTOM_AD_REVENUE_EVENT_KEY = "af_iaa_revenue"
}
