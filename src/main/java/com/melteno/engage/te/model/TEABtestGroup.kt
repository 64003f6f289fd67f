package com.melteno.engage.te.model

/**
 * The group (treatment) a user is put in; reverseTreatmentId -1 means no reverse treatment.
 */
data class TEABtestGroup(
    val abTreatmentId: Long? = null,
    val abTreatmentName: String? = null,
    val abGroupId: Long? = null,
    val abGroupName: String? = null,
    val configAbTreatmentId: Long? = null,
    val reverseTreatmentId: Long = -1,
    val ifReverse: Int = 0,
    val groupStrategy: TEStrategyInfo? = null
)
