package com.melteno.common.model.event

/** The expanded ToolKit event config, with each item's send state. */
data class EventConfig(
    val eventConfigItemList: MutableList<EventConfigItem> = mutableListOf()
)
