/*
 * Holds the settings the tracking service is initialized with, and is built only through the
 * nested Builder. Building also passes the server secret number and key to
 * DGAFRepository.initConfig; the secrets are not kept in the settings. A config provider can
 * override the ad revenue media source list each time it is read.
 */
package com.melteno.appsflyer

import com.melteno.appsflyer.api.DGAFRepository

/**
 * The properties are var, so they can still be changed after build.
 */
class DGAFSetting private constructor(
    var devKey: String,
    var customerUserId: String?,
    var enableDebug: Boolean,
    var isEnableAFAdRevenue: Boolean,
    var afRevenueMediaSources: List<String>,
    var configProvider: DGAFConfigProvider?
) {

    /**
     * Without a provider the local list is returned as it is. Otherwise the provider receives the
     * local list joined with commas as its default, and its answer is parsed. Example: a local
     * list [a, b] gives the default "a,b"; a remote value " x, ,y" yields [x, y]; a blank remote
     * value yields an empty list, not the local one.
     */
    fun getAFRevenueMediaSources(): List<String> {
        val provider = configProvider ?: return afRevenueMediaSources
        val remoteValue = provider.getStringConfig(
            AF_REVENUE_MEDIA_SOURCES_KEY,
            afRevenueMediaSources.joinToString(",")
        )
        return parseAFRevenueMediaSources(remoteValue)
    }

    class Builder {
        private var devKey = ""
        private var customerUserId: String? = null
        private var enableDebug = false
        private var isEnableAFAdRevenue = false
        private var afRevenueMediaSources: List<String> = emptyList()
        private var configProvider: DGAFConfigProvider? = null
        private var serverSecretNumber = ""
        private var serverSecretKey = ""

        fun setDevKey(devKey: String): Builder {
            this.devKey = devKey
            return this
        }

        fun setCustomerUserId(customerUserId: String?): Builder {
            this.customerUserId = customerUserId
            return this
        }

        fun setDebug(enableDebug: Boolean): Builder {
            this.enableDebug = enableDebug
            return this
        }

        fun enableAFAdRevenue(isEnabled: Boolean): Builder {
            this.isEnableAFAdRevenue = isEnabled
            return this
        }

        fun setAFRevenueMediaSources(sources: List<String>): Builder {
            this.afRevenueMediaSources = normalizeAFRevenueMediaSources(sources)
            return this
        }

        fun setConfigProvider(configProvider: DGAFConfigProvider?): Builder {
            this.configProvider = configProvider
            return this
        }

        fun setServerSecretNumber(serverSecretNumber: String): Builder {
            this.serverSecretNumber = serverSecretNumber
            return this
        }

        fun setServerSecretKey(serverSecretKey: String): Builder {
            this.serverSecretKey = serverSecretKey
            return this
        }

        /**
         * Every build call repeats initConfig, and each secret is an empty string if its setter
         * was never called.
         */
        fun build(): DGAFSetting {
            DGAFRepository.initConfig(serverSecretNumber, serverSecretKey)
            return DGAFSetting(
                devKey = devKey,
                customerUserId = customerUserId,
                enableDebug = enableDebug,
                isEnableAFAdRevenue = isEnableAFAdRevenue,
                afRevenueMediaSources = afRevenueMediaSources,
                configProvider = configProvider
            )
        }
    }

    companion object {
        const val AF_REVENUE_MEDIA_SOURCES_KEY = "af_revenue_media_sources"
    }
}
