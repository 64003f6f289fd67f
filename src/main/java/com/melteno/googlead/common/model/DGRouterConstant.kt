/*
 * Holds the string keys passed to DGRouter for the full-screen and rewarded-video opening routes.
 */
package com.melteno.googlead.common.model

object DGRouterConstant {
    // 全屏广告开场路由
    const val MAX_FS_START_ROUTER = "max_fs_start_router"

    // 激励视频广告开场路由
    const val MAX_RV_START_ROUTER = "max_rv_start_router"
}
