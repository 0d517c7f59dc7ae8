/*
 * Holds two participant flags and turns them into a map keyed by the field names.
 */
package io.evbenor.core.feat

/**
 * Marks a participant that takes no visible part: a recorder, or a hidden participant.
 */
data class ParticipantFlags(val recorder: Boolean, val hiddenParticipant: Boolean) {
    fun toMap(): Map<String, Any> = mapOf("recorder" to recorder, "hiddenParticipant" to hiddenParticipant)
}
