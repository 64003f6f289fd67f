/*
 * Suspending pass-through that stores an event config through the repository and returns whatever
 * the repository returns.
 */
package com.melteno.eventusecase.usecase

import com.melteno.common.model.event.EventConfig
import com.melteno.data.event.EventRepository

class SaveEventConfigUsecase(
    private val eventRepository: EventRepository,
) {
    suspend operator fun invoke(eventConfig: EventConfig) = eventRepository.saveEventConfig(eventConfig)
}
