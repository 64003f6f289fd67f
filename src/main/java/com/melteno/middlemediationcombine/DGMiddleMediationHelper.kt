/*
 * Runs the work to do after Max initialization: it starts the Amazon wrapper when a key is given,
 * then logs the bundled versions.
 */
package com.melteno.middlemediationcombine

import android.content.Context
import android.text.TextUtils
import com.melteno.amazonadapter.AmazonHelper

object DGMiddleMediationHelper {
    /**
     * Max初始化前调用
     */
    fun beforeMaxInit() {

    }

    /**
     * Max初始化后调用
     */
    fun afterMaxInit(context: Context, amazonAppKey: String?) {
        // isEmpty rejects both null and empty keys, so the !! is reached only with a real key;
        // otherwise Amazon setup is skipped.
        if(!TextUtils.isEmpty(amazonAppKey)) AmazonHelper.initAmazon(context, amazonAppKey!!)
        GeneratedVersionLogs.logVersions()
    }
}
