/*
 * Decoded shapes of the participant and preset answers. A ParticipantInfo field missing from the
 * answer decodes as null.
 */
package io.evbenor.core.network.info

import kotlinx.serialization.Serializable

/**
 * The participant the auth token was issued for, and the room it belongs to.
 */
@Serializable
internal data class ParticipantInfo(
    val id: String? = null,
    val name: String? = null,
    val picture: String? = null,
    val clientSpecificId: String? = null,
    val roomUuid: String? = null,
    val roomType: String? = null,
)

/**
 * Only name is required. A missing maxVideoCount becomes 6, and missing permissions deny
 * everything.
 */
@Serializable
internal data class PresetInfo(
    val name: String,
    val maxVideoCount: Int = 6,
    val permissions: SelfPermissions = SelfPermissions(),
)
