package com.melteno.strategy.max.placement

/**
 * Max 执行单元, 公开定义了基础执行需要拥有的能力
 *
 */
abstract class DGMaxPlacement {
    
    /**
     * 加载广告策略
     */
    abstract fun loadAd()

    /**
     * 展示广告策略
     */
    abstract fun show(token: String, adPlatform: Long?, transactionId: String?)

    /**
     * 隐藏 banner
     */
    open fun hideBanner(){

    }

    /**
     * 设置 Banner 的位置
     * @param isTop     当是 true 的时候, 放置在顶部, 否则放在底部
     */
    open fun setBannerPosition(isTop: Boolean) {

    }

    /**
     * Activity 暂停
     */
    abstract fun pause()

    /**
     * Activity 恢复
     */
    abstract fun resume()

    /**
     * Both placements forward this to every unit they created, not only the one currently shown or
     * loading.
     */
    abstract fun disableAd()
}
