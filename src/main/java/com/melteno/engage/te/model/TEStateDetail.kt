package com.melteno.engage.te.model

/**
 * Server-side state switches of one AB test config, reported as a TA super property.
 */
data class TEStateDetail(
    val zk_state: Int = 0,
    val zk_switch: Int = 0,
    val zk_exp_switch: Int = 0,
    val exp_state: Int = 0,
    val exp_ban_state: Int = 0,
    val acv_switch: Int = 0,
    val acv_state: Int = 0
)
