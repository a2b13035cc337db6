/*
 * Value type that pairs a voice name with a network flag and a gender hint.
 */
package com.fenteno.did

data class KoreanVoiceOption(
    val name: String,
    val network: Boolean,
    val genderHint: String,
)
