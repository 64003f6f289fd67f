/*
 * Constant endpoints for production and test config requests, and a path pattern whose %s selects
 * a local config file.
 */
package com.melteno.griffin

object GriffinConfig {
    const val AD_CONFIG_URL = "https://ads-api.example/config/bid?"
    const val AD_CONFIG_TEST_URL = "http://203.0.113.10:3777/config/bid?"

    const val DEFAULT_LOCAL_AD_CONFIG = "ad_config/ad_config_%s.txt"
}
