/*
 * Singleton of Compose snapshot state for shared settings, so any composable that reads a field
 * recomposes when it changes. Per-template values live in maps keyed by template number. Their
 * helpers fall back to DesignCatalog defaults when no override is stored. selectTemplate is the
 * switch point: it saves the outgoing template's ad scale mode and then restores the incoming
 * template's mode.
 */
package com.fenteno.did

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf

object S {
    val admin = mutableStateOf(false)
    val template = mutableIntStateOf(11)
    val current = mutableStateOf("")
    val recent = mutableStateListOf<String>()
    val popup = mutableStateOf(false)
    val popupPreview = mutableStateOf(false)
    val previewRevision = mutableIntStateOf(0)
    val popupTemplate = mutableIntStateOf(16)
    val popupSec = mutableIntStateOf(6)
    val msg = mutableStateOf("음식이 나왔습니다.")
    val rate = mutableFloatStateOf(1.20f)
    val voiceProfiles = mutableStateOf(VoiceProfiles.defaults())
    val announcement = mutableStateOf(AnnouncementSettings.defaults())
    val bg = mutableStateOf("#0B0B0B")
    val logo = mutableStateOf("")
    val ads = mutableStateListOf<AdMedia>()
    val adImageSec = mutableIntStateOf(8)
    val adSound = mutableStateOf(false)
    val adScaleMode = mutableStateOf("FIT")
    val callRevision = mutableIntStateOf(0)
    /**
     * Prefilled for templates 1..DID_COUNT, so the lookup in selectTemplate normally finds a mode
     * and falls back to FIT only for a missing key.
     */
    val adModes = mutableStateMapOf<Int, String>().apply {
        for (t in 1..DesignCatalog.DID_COUNT) put(t, DesignCatalog.defaultAdMode(t))
    }
    val addedBackgrounds = mutableStateMapOf<Int, String>()
    /**
     * Plain map built once at startup. guideText calls getValue on it, which throws for a template
     * outside 1..DID_COUNT that has no override.
     */
    val defaultGuides = (1..DesignCatalog.DID_COUNT).associateWith { DesignCatalog.defaultGuide(it) }
    val guides = mutableStateMapOf<Int, String>()
    val chukhaLabel = mutableStateOf("PICK UP")
    val chukhaEnglish = mutableStateOf("Pick up your hand cream when your number is displayed")
    val guideStyles = mutableStateMapOf<Int, GuideStyle>()
    val company = mutableStateOf("")
    val extensions = mutableStateOf("")
    /** The announcement's chime flag. */
    val soundOn = derivedStateOf { announcement.value.chime }
    val readVolume = mutableIntStateOf(100)
    val uiScale = mutableIntStateOf(100)

    // Templates 1..5 share one background; later templates keep their own.
    fun backgroundColor(t: Int = template.intValue) =
        if (t <= 5) bg.value else addedBackgrounds[t] ?: DesignCatalog.defaultBackground(t)
    /**
     * Writes the same slot that backgroundColor reads: on template 3 it changes bg for templates 1
     * to 5, while on template 8 it changes only entry 8.
     */
    fun setBackground(value: String) {
        if (template.intValue <= 5) bg.value = value else addedBackgrounds[template.intValue] = value
    }
    fun guideText(t: Int) = guides[t] ?: defaultGuides.getValue(t)
    fun guideStyle(t: Int) = guideStyles[t] ?: GuideStyle.defaults(t)

    fun selectTemplate(id: Int) {
        // Must run before template changes, because it stores the mode under the outgoing template
        // and that template's choice would otherwise be lost.
        adModes[template.intValue] = adScaleMode.value
        template.intValue = DesignCatalog.didId(id)
        adScaleMode.value = adModes[template.intValue] ?: "FIT"
        // Tests the raw id rather than the mapped template, and resets the popup template and
        // announcement text to fixed values.
        if (id == 11) {
            popupTemplate.intValue = 16
            announcement.value = announcement.value.withChoice("CUSTOM")
                .withCustom("****번 고객님, 주문하신 핸드크림 준비되었습니다.")
        }
    }
}
