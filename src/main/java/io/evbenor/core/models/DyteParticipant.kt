package io.evbenor.core.models

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags

/**
 * A remote participant of the room.
 */
class DyteParticipant internal constructor(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    clientSpecificId: String?,
    flags: ParticipantFlags,
    dyteMobileClient: IControllerContainer,
) : DyteMeetingParticipant(id, userId, name, picture, isHost, clientSpecificId, flags, dyteMobileClient)
