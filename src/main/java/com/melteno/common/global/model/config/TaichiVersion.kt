/*
 * Holds one compile-time constant giving the feature version number.
 */
package com.melteno.common.global.model.config

object TaichiVersion {
    /**
     * taichi的功能版本号
     */
    const val FEATURE_VERSION = 2
}
