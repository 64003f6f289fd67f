package com.melteno.googlead.common.model

/** The reward a rewarded video grants. */
class DGAdReward(val label: String, val amount: Int)
