package com.fenteno.did

import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import android.app.Application

/** Puts the shared Compose state back to the app's defaults, as a fresh process has it. */
fun resetState() {
    S.admin.value = false; S.template.intValue = 11; S.current.value = ""; S.recent.clear()
    S.popup.value = false; S.popupPreview.value = false; S.popupTemplate.intValue = 16; S.popupSec.intValue = 6
    S.rate.floatValue = 1.2f; S.voiceProfiles.value = VoiceProfiles.defaults(); S.announcement.value = AnnouncementSettings.defaults()
    S.bg.value = "#0B0B0B"; S.logo.value = ""; S.ads.clear(); S.adImageSec.intValue = 8; S.adSound.value = false
    S.adScaleMode.value = "FIT"; for (t in 1..11) S.adModes[t] = DesignCatalog.defaultAdMode(t)
    S.addedBackgrounds.clear(); S.guides.clear(); S.guideStyles.clear(); S.company.value = ""; S.extensions.value = ""
    S.chukhaLabel.value = DesignCatalog.CHUKHA_LABEL; S.chukhaEnglish.value = DesignCatalog.CHUKHA_ENGLISH
    VoiceUi.ready.value = false; VoiceUi.engine.value = ""; VoiceUi.options.clear()
    SupportUi.pending.value = null; SupportUi.active.value = false; SupportUi.received.clear(); SupportUi.transfer.value = ""
    SupportUi.status.value = "원격지원 요청 대기"; SupportAccessibilityService.instance = null
    // Compose's snapshot manager sends state changes made outside a composition from the main
    // thread; under Robolectric an earlier test can leave it stuck, and then Compose's test rule
    // never idles. This does its job for the test.
    Snapshot.sendApplyNotifications()
    snapshotWrites?.dispose()
    snapshotWrites = Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post(Snapshot::sendApplyNotifications) }
}

private var snapshotWrites: ObserverHandle? = null

/** A debug build may reach the central server over plain http, as the stand-in serves it. */
fun markDebuggable() {
    ApplicationProvider.getApplicationContext<Application>().applicationInfo.flags =
        ApplicationProvider.getApplicationContext<Application>().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
}
