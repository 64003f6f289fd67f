/*
 * Collects the same fields as DGAdSettings through chained setters, each of which stores its
 * argument and returns the same builder, and build copies the current values into a new
 * DGAdSettings. A field that is never set keeps the data class's default, such as -1 for
 * installHours and null for extraParameter. build leaves the builder unchanged, so calling it
 * again gives another instance with the same values.
 */
package com.melteno.googlead.common.model

import android.os.Bundle

class DGAdSettingsBuilder {

    private var isMuted: Boolean = false
    private var isDebuggerEnabled: Boolean = false
    private var countryCode: String = ""
    private var installHours: Int = -1
    private var channelSource: String = ""
    private var memory: Double = 0.0
    private var insId: String = ""
    private var applovinAppKey: String = ""
    private var extraParameter: Bundle? = null


    fun isMuted(isMuted: Boolean): DGAdSettingsBuilder {
        this.isMuted = isMuted
        return this
    }

    fun isDebuggerEnabled(isDebuggerEnabled: Boolean): DGAdSettingsBuilder {
        this.isDebuggerEnabled = isDebuggerEnabled
        return this
    }

    fun setCountryCode(countryCode: String): DGAdSettingsBuilder {
        this.countryCode = countryCode
        return this
    }

    fun setInstallHours(installHours: Int): DGAdSettingsBuilder {
        this.installHours = installHours
        return this
    }

    fun setChannelSource(channelSource: String): DGAdSettingsBuilder {
        this.channelSource = channelSource
        return this
    }

    fun setMemory(memory: Double): DGAdSettingsBuilder {
        this.memory = memory
        return this
    }

    fun setInstanceId(insId: String): DGAdSettingsBuilder{
        this.insId = insId
        return this
    }

    fun setApplovinAppKey(applovinAppKey: String): DGAdSettingsBuilder{
        this.applovinAppKey = applovinAppKey
        return this
    }

    /**
     * The parameter is non-null, so once a Bundle is set it cannot be cleared back to null through
     * this builder, and the same Bundle object goes into every instance built afterwards.
     */
    fun setExtraParameter(extraParameter: Bundle): DGAdSettingsBuilder{
        this.extraParameter = extraParameter
        return this
    }

    fun build(): DGAdSettings {
        // Named arguments make the different order here, with applovinAppKey listed third,
        // harmless.
        return DGAdSettings(
            isMuted = isMuted,
            isDebuggerEnabled = isDebuggerEnabled,
            applovinAppKey = applovinAppKey,
            countryCode = countryCode,
            installHours = installHours,
            channelSource = channelSource,
            memory = memory,
            insId = insId,
            extraParameter = extraParameter
        )
    }
}
