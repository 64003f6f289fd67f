/*
 * Defines a fixed set of statistic kinds, each tied to a camelCase string name held in
 * propertyName.
 */
package unnamed

// 统计量枚举
enum class StatisticsDataEnum(val propertyName: String) {
    /**
     * Every propertyName is the constant's letters in camelCase, such as LTVBYDAYUTC giving
     * "ltvByDayUtc". Declaration order sets ordinal and the order of values(), so reordering
     * entries changes both.
     */
    TIMEWINDOW("timeWindow"),
    LTV("ltv"),
    GAMEDURATION("gameDuration"),
    APPOPENFREQUENCY("appOpenFrequency"),
    ADCOUNTNOBANNER("adCountNoBanner"),
    ADCLICKSNOBANNER("adClicksNoBanner"),
    VICTORYCOUNT("victoryCount"),
    REWARDADCOUNT("rewardAdCount"),
    LOGINDAY("loginDay"),
    ADVANCEDINTERSTITIALREWARDEDADCOUNT("advancedInterstitialRewardedAdCount"),
    ANYINTERSTITIALADCOUNT("anyInterstitialAdCount"),
    MIXEDINTERSTITIALADCOUNT("mixedInterstitialAdCount"),
    INTERMEDIATEINTERSTITIALREWARDEDADCOUNT("intermediateInterstitialRewardedAdCount"),
    DAY1TOPRANK("day1TopRank"),
    ABSOLUTEREVENUEMULTIPLIER("absoluteRevenueMultiplier"),
    PLAYERLEVEL("playerLevel"),
    AVERAGEDAYRANK("averageDayRank"),
    LTVGROWTHINFO("ltvGrowthInfo"),
    LGRINFO("lgrInfo"),
    LGRUTC0INFO("lgrUtc0Info"),
    LTVBYDAY("ltvByDay"),
    LTVBYDAYUTC("ltvByDayUtc"),
    /**
     * Kotlin allows the trailing comma, so new entries can be appended below without editing this
     * line.
     */
    EXTRAEVENTS("extraEvents"),
}
