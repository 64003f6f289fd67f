/*
 * Models the ad networks as enum entries, each with a display label and its own single-bit value,
 * so a set of networks fits in one Long mask. isHit tests an entry against such a mask.
 * platformToString turns an entry into a lowercase key, and stringToPlatform goes the other way by
 * matching substrings in a lowercased network name. Both conversions rely on the companion's key
 * constants, so editing a key changes both directions.
 */
package com.melteno.googlead.common.model

import java.util.Locale

/**
 * Every value except Unknown's 0 is a distinct power of two, from 1 (bit 0) to 134217728 (bit 27);
 * a new entry needs an unused bit or isHit would mix up two networks.
 */
enum class DGAdPlatform(private val msg: String, val value: Long) {
    // 未知
    Unknown("unknown", 0),

    AppLovin("AppLovin", 2048),

    // Smaato
    Smaato("Smaato", 65536),
    // Ogury
    Ogury("Ogury", 134217728),
    // meta
    Facebook("Meta Audience Network (bidding)", 2),

    Verve("Verve", 32768),
    Unity("Unity", 16),
    PubMatic("PubMatic", 131072),

    // line
    Line("Line", 67108864),

    Moloco("Moloco", 16777216),
    InMobi("InMobi", 16384),
    Bidmachine("Bidmachine", 1048576),
    VK("mytarget", 4194304),
    GoogleAdManager("GoogleAdManager", 4),
    Amazon("Amazon", 8),

    // vungle
    Vungle("liftoff monetize", 128),

    // Columbus AD
    Columbus("Columbus", 33554432),

    Fyber("DT Exchange", 64),
    Mintegral("Mintegral", 4096),

    // ZMaticoo
    zMaticoo("zMaticoo", 8388608),

    IronSource("IronSource", 1024),
    Chartboost("Chartboost", 32),
    BigoAds("BigoAds", 524288),
    Yandex("Yandex", 262144),
    Admob("AdMob Network", 1),

    // taurusx
    TaurusX("TaurusX", 2097152),
    Pangle("Pangle", 512);


    /**
     * Returns the display label, which can differ from the companion key: Admob gives "AdMob
     * Network" while platformToString gives "adsense".
     */
    fun getName(): String {
        return msg
    }

    /**
     * ANDs the mask with this entry's bit and compares the result to zero; for mask 2050 (AppLovin
     * 2048 plus Facebook 2), AppLovin yields 2048 and true, while Unity (16) yields 0 and false.
     */
    fun isHit(value: Long): Boolean{
        return value and this.value != 0L
    }

    /**
     * These lowercase keys are what platformToString returns and what stringToPlatform searches
     * for as substrings.
     */
    companion object{
        // platform
        const val PLATFORM_APPLOVIN = "applovin"
        const val PLATFORM_BIDMACHINE = "bidmachine"
        const val PLATFORM_FACEBOOK = "facebook"
        const val PLATFORM_OGURY = "ogury"
        const val PLATFORM_UNITY = "unity"
        const val PLATFORM_GOOGLE_AD_MANAGER = "google ad manager"
        const val PLATFORM_VERVE = "verve"
        const val PLATFORM_PANGLE = "pangle"
        const val PLATFORM_COLUMBUS = "columbus"
        const val PLATFORM_IRONSOURCE = "ironsource"
        const val PLATFORM_MINTEGRAL = "mintegral"
        const val PLATFORM_LINE = "line"
        const val PLATFORM_MOLOCO = "moloco"
        const val PLATFORM_TAURUSX = "taurusx"
        const val PLATFORM_PUBMATIC = "pubmatic"
        const val PLATFORM_BIGO = "bigoads"
        const val PLATFORM_FYBER = "fyber"
        const val PLATFORM_ZMATICOO = "zmaticoo"
        const val PLATFORM_CHARTBOOST = "chartboost"
        const val PLATFORM_ADMOB = "adsense"
        const val PLATFORM_AMAZON = "amazon"
        const val PLATFORM_INMOBI = "inmobi"
        const val PLATFORM_YANDEX = "yandex"
        const val PLATFORM_VK = "mytarget"
        const val PLATFORM_VUNGLE = "vungle"
        const val PLATFORM_SMAATO = "smaato"

        /**
         * Maps each entry other than Unknown to its key; only Unknown reaches the else branch.
         */
        fun platformToString(platform: DGAdPlatform): String {
            return when (platform) {
                DGAdPlatform.AppLovin -> PLATFORM_APPLOVIN
                DGAdPlatform.Bidmachine -> PLATFORM_BIDMACHINE
                DGAdPlatform.Facebook -> PLATFORM_FACEBOOK
                DGAdPlatform.Ogury -> PLATFORM_OGURY
                DGAdPlatform.Unity -> PLATFORM_UNITY
                DGAdPlatform.GoogleAdManager -> PLATFORM_GOOGLE_AD_MANAGER
                DGAdPlatform.Verve -> PLATFORM_VERVE
                DGAdPlatform.Pangle -> PLATFORM_PANGLE
                DGAdPlatform.Columbus -> PLATFORM_COLUMBUS
                DGAdPlatform.IronSource -> PLATFORM_IRONSOURCE
                DGAdPlatform.Mintegral -> PLATFORM_MINTEGRAL
                DGAdPlatform.Line -> PLATFORM_LINE
                DGAdPlatform.TaurusX -> PLATFORM_TAURUSX
                DGAdPlatform.Moloco -> PLATFORM_MOLOCO
                DGAdPlatform.PubMatic -> PLATFORM_PUBMATIC
                DGAdPlatform.BigoAds -> PLATFORM_BIGO
                DGAdPlatform.Fyber -> PLATFORM_FYBER
                DGAdPlatform.zMaticoo -> PLATFORM_ZMATICOO
                DGAdPlatform.Chartboost -> PLATFORM_CHARTBOOST
                DGAdPlatform.Admob -> PLATFORM_ADMOB
                DGAdPlatform.Amazon -> PLATFORM_AMAZON
                DGAdPlatform.InMobi -> PLATFORM_INMOBI
                DGAdPlatform.Yandex -> PLATFORM_YANDEX
                DGAdPlatform.VK -> PLATFORM_VK
                DGAdPlatform.Vungle -> PLATFORM_VUNGLE
                DGAdPlatform.Smaato -> PLATFORM_SMAATO
                else -> ""
            }
        }

        fun stringToPlatform(network: String): DGAdPlatform{
            // Lowercasing with the default locale makes the substring tests below
            // case-insensitive.
            val str = network.lowercase(Locale.getDefault())
            // Branches run top to bottom and the first match wins, so order settles overlaps:
            // "Meta Audience Network (bidding)" contains "meta" and becomes Facebook, and a name
            // containing both "applovin" and "admob" becomes AppLovin; a name that matches nothing
            // yields Unknown.
            return when{
                str.contains(PLATFORM_APPLOVIN) or str.contains("applovin_exchange") -> DGAdPlatform.AppLovin
                (str.contains(PLATFORM_SMAATO)) -> DGAdPlatform.Smaato
                str.contains(PLATFORM_OGURY) -> DGAdPlatform.Ogury
                str.contains(PLATFORM_FACEBOOK) or str.contains("meta") -> DGAdPlatform.Facebook
                str.contains(PLATFORM_VERVE) -> DGAdPlatform.Verve
                str.contains(PLATFORM_UNITY) -> DGAdPlatform.Unity
                (str.contains(PLATFORM_PUBMATIC)) or (str.contains("networkp")) -> DGAdPlatform.PubMatic
                (str.contains(PLATFORM_LINE)) -> DGAdPlatform.Line
                (str.contains(PLATFORM_MOLOCO)) -> DGAdPlatform.Moloco
                (str.contains(PLATFORM_INMOBI)) or (str.contains("inmobi")) -> DGAdPlatform.InMobi
                str.contains(PLATFORM_BIDMACHINE) -> DGAdPlatform.Bidmachine
                (str.contains(PLATFORM_VK)) or (str.contains("vk")) -> DGAdPlatform.VK
                str.contains(PLATFORM_GOOGLE_AD_MANAGER) -> DGAdPlatform.GoogleAdManager
                (str.contains(PLATFORM_AMAZON)) -> DGAdPlatform.Amazon
                (str.contains(PLATFORM_VUNGLE)) or (str.contains("liftoff monetize")) -> DGAdPlatform.Vungle
                (str.contains(PLATFORM_COLUMBUS)) or str.contains("xiaomi") -> DGAdPlatform.Columbus
                (str.contains("dt exchange")) or (str.contains(PLATFORM_FYBER)) -> DGAdPlatform.Fyber
                (str.contains(PLATFORM_MINTEGRAL)) -> DGAdPlatform.Mintegral
                (str.contains(PLATFORM_ZMATICOO)) -> DGAdPlatform.zMaticoo
                (str.contains(PLATFORM_IRONSOURCE)) -> DGAdPlatform.IronSource
                (str.contains(PLATFORM_CHARTBOOST)) -> DGAdPlatform.Chartboost
                (str.contains(PLATFORM_BIGO)) or (str.contains("bigo")) -> DGAdPlatform.BigoAds
                (str.contains(PLATFORM_YANDEX)) -> DGAdPlatform.Yandex
                (str.contains(PLATFORM_ADMOB)) or (str.contains("admob")) -> DGAdPlatform.Admob
                (str.contains(PLATFORM_TAURUSX)) -> DGAdPlatform.TaurusX
                (str.contains(PLATFORM_PANGLE)) or str.contains("toutiao") -> DGAdPlatform.Pangle
                else -> DGAdPlatform.Unknown
            }
        }
    }

}
